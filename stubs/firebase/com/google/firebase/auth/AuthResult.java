// Stand-in for Firebase Auth's AuthResult (Firebase Auth is not served by the registry): the result
// of a successful sign-up or sign-in. The app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
