/*
 * Enumerates update modes; AUTOMATIC is the only constant.
 */
package com.selvavel.roqia_almass;

public enum UpdateMode
{
    AUTOMATIC
}
