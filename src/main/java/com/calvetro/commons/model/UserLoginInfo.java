/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.calvetro.commons.model;

public class UserLoginInfo {
}
