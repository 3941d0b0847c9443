/*
 * Job states shared by PlaylistBuilder and PlaylistSerializer, both of which start at PENDING.
 */
package com.selvavel.roqia_almass;

public enum SerializerState
{
    PENDING, RUNNING, DONE, CANCELLED, ERROR
}
