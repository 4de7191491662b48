// Stand-in for the split-mode platform helpers (not the real library): the scope of changes one client request makes.
package com.jetbrains.rd.ide.requests

class ChangeScope
