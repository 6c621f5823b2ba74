// Stand-in for the error type of the consent service (a user-messaging consent SDK that no
// registry here serves).
package app.consent

class ConsentFormError(val errorCode: Int, val message: String)
