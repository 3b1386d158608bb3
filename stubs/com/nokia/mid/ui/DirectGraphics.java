package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics type, which no served package holds.
 * SpriteSheet only names the type; nothing calls a member.
 */
public interface DirectGraphics
{
}
