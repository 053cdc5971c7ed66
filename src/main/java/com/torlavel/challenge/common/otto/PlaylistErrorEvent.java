package com.torlavel.challenge.common.otto;

/**
 * event is posted when error occurs during the playlist creation
 */
public class PlaylistErrorEvent {
}
