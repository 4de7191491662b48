// Stand-in for the IDE platform (not the real library): a client's session, at application or project level.
package com.intellij.openapi.client

interface ClientSession
