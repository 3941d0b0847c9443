/*
 * Two play orders a playlist can take; PlaylistBuilder starts every playlist at SEQUENTIAL.
 */
package com.selvavel.roqia_almass;

public enum PlaylistMode
{
    SEQUENTIAL, SHUFFLE
}
