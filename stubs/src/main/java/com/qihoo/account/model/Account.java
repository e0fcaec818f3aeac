// Stand-in for the phone-assistant app's account model (another vendor app, not on this device).
package com.qihoo.account.model;

/** Only passed along, never read, by the login code. */
public class Account {
}
