// Stand-in for the IDE platform's SimpleDiffRequest: two contents with a title for the pair and each side.
package com.intellij.diff.requests

import com.intellij.diff.DocumentContent

class SimpleDiffRequest(
    val title: String?,
    val content1: DocumentContent,
    val content2: DocumentContent,
    val title1: String?,
    val title2: String?,
)
