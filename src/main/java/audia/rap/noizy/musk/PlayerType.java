/*
 * Its single constant leaves STREAM as the only playback mode to handle.
 */
package audia.rap.noizy.musk;

/**
 * How podcast episodes are played. STREAM plays them from their URL.
 */
public enum PlayerType {
    STREAM
}
