/*
 * Inherits all playback from AudioService and overrides only getActionPrefix, returning a prefix
 * of its own.
 */
package audia.rap.noizy.musk;

/**
 * The soundboard's player: an AudioService that answers to the soundboard's actions, so the
 * soundboard screen and the audio player each drive their own service.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "audia.rap.noizy.musk.soundboard.action.";
    }
}
