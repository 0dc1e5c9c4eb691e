package com.PelnoNia.DJHappyAjalahMp3;

/**
 * How the screens play their tracks; streaming is the one kind this app offers.
 */
public enum PlayerType
{
    STREAM
}
