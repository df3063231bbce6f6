package com.p;

/**
 * Implemented by the game and handed in through AlbumUtil.getImage; receives the picture result as
 * JSON {"code","msg","path"}.
 */
public interface Listen {
    void actionPath(String path);
}
