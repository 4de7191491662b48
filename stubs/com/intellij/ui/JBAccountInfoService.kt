// Stand-in for the IDE platform (not the real library): the account service's data types.
package com.intellij.ui

/**
 * This stub declares only the nested data types, none of the methods the platform's account
 * service interface has.
 */
interface JBAccountInfoService {
  class JBAData(val id: String, val loginName: String?, val email: String?)

  class JbaServiceConfiguration(val accountUrl: String)

  enum class LoginMode {
    AUTO,
    WEB,
    TOKEN
  }

  sealed class LoginResult {
    class LoginSuccessful(val jbaUser: JBAData) : LoginResult()

    class LoginFailed(val errorMessage: String) : LoginResult()
  }

  sealed class LicenseListResult {
    class LicenseList(val licenses: List<String>) : LicenseListResult()

    class RequestFailed(val errorMessage: String) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    object Success : AgreementAcceptanceResult()

    class Failure(val errorMessage: String) : AgreementAcceptanceResult()
  }
}
