/*
 * Wraps one numbered WAV resource in a MMAPI Player. prepare must run first to create and realize
 * it, set the GameCanvas volume and prefetch it, and the activate methods then start it once or
 * looping. The static playing field keeps the last started player so that release can close it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 声音: 每个编号一段 /<编号>.wav, 同一时刻只放一段
public final class SceneId {
    private static Player playing;
    private final int id;
    private Player player;

    public SceneId(int id) {
        this.id = id;
    }

    public boolean prepare() throws Exception {
        player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
        player.realize();
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(GameCanvas.volume);
        }
        player.prefetch();
        return true;
    }

    public boolean activateOnce() throws Exception {
        return start(1);
    }

    public boolean activateLooped() throws Exception {
        // A loop count of -1 repeats until the player is stopped, per the MMAPI setLoopCount rule.
        return start(-1);
    }

    private boolean start(int loopCount) throws Exception {
        playing = player;
        player.setLoopCount(loopCount);
        player.start();
        return true;
    }

    // 停下正在放的声音
    public static void release() {
        if (playing != null) {
            playing.close();
            playing = null;
        }
    }
}
