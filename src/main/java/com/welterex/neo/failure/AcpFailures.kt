package com.welterex.neo.failure

/** Failure reported when the backend cannot delete a session. */
fun deleteUnsupported(): AcpFailures.DeleteUnsupported =
  AcpFailures.DeleteUnsupported("The backend does not support session deletion")
