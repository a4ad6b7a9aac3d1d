/*
 * Three lock modes a caller picks between: Lock, Unlock and Confirm.
 */
package com.draroza.base.activity;

public enum LockMode {
    Lock,
    Unlock,
    Confirm;
}
