/*
 * An empty class whose instances hold no state and differ only by identity.
 */
package com.welterex.neo.frontend.chat.application.service

class DraftOwner
