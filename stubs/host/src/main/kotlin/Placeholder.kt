package com.intellij.openapi.project
// Stand-in for the IDE platform's Project.
interface Project
