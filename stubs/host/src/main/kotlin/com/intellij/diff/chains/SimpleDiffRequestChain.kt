// Stand-in for the IDE platform's SimpleDiffRequestChain: an ordered list of diff requests.
package com.intellij.diff.chains

import com.intellij.diff.requests.SimpleDiffRequest

class SimpleDiffRequestChain(val requests: List<SimpleDiffRequest>)
