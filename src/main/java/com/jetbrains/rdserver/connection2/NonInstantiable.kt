/*
 * Class that cannot be created, because its only constructor is private.
 */
package com.jetbrains.rdserver.connection2

class NonInstantiable private constructor()
