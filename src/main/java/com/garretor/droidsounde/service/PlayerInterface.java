package com.garretor.droidsounde.service;

/**
 * What media-browser clients may ask of the player: play an entry of the current queue.
 */
public interface PlayerInterface {
    void playFromQueue(int index);
}
