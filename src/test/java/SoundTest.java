import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Music and effects play as MIDI through MicroEmulator's MMAPI players while sound is on.
 * The test runs have a silent ALSA output (src/test/alsa.conf), so a player's sequencer really
 * runs; "running" below means the player is started and its sequencer plays.
 */
public class SoundTest {
    private GameDriver game;
    private Class<?> screen;

    @Test
    public void musicAndEffectsPlayWhileSoundIsOn() throws Exception {
        game = GameDriver.start(Files.createTempDirectory("rms").toString());
        game.waitForState(69, 30000);
        screen = game.screen().getClass();
        assertTrue("no audio output (surefire sets ALSA_CONFIG_PATH to src/test/alsa.conf)",
                AudioSystem.getMixerInfo().length > 0);
        // The sound library holds 12 MIDI files that Java Sound reads.
        ByteArrayInputStream[] streams = (ByteArrayInputStream[]) GameDriver.get(screen, "soundStreams");
        assertEquals(12, streams.length);
        for (ByteArrayInputStream stream : streams) {
            assertTrue(MidiSystem.getSequence(stream).getMicrosecondLength() > 0);
            // getSequence read the stream through; resetting it returns it to its mark for the
            // game.
            stream.reset();
        }
        // Yes to sound: the menu music, which a player may hear to its end.
        game.press(GameDriver.FIRE);
        game.waitForState(1, 5000);
        // Indexes into the sounds array; only 9 may play here.
        assertEquals("[9]", running());
        // The menu music does not loop; it must end by itself within 6 s.
        GameDriver.waitFor("the end of the menu music", 6000, () -> running().equals("[]"));
        // Car select loops its own music.
        game.press(GameDriver.FIRE);
        game.waitForState(20, 5000);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForState(2, 5000);
        assertEquals("[7]", running());
        Thread.sleep(2500);
        // Still 7 after 2.5 s, so this music loops.
        assertEquals("[7]", running());
        // Another screen over the game (a call) stops all; back, the screen's music plays again.
        game.cover(new Form("Incoming call"));
        GameDriver.waitFor("silence", 3000,
                () -> running().equals("[]") && GameDriver.num(screen, "playingSound") == -1);
        game.cover(null);
        GameDriver.waitFor("the music again", 3000, () -> running().equals("[7]"));
        game.waitForState(2, 1000); // and the keys unlock

        // A random race: the countdown sound, then the win sound at the finish.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(20, 5000);
        game.press(GameDriver.FIRE);
        game.waitForState(7, 30000);
        GameDriver.waitFor("the countdown sound", 3000, () -> running().equals("[0]"));
        Object scene = game.scene();
        GameDriver.set(scene, "raceActive", false);
        Thread.sleep(200);
        GameDriver.set(scene, "playerPosition", 1);
        // One past maxLaps counts as every lap done, which makes the finish.
        GameDriver.set(scene, "lapCount", GameDriver.num(scene.getClass(), "maxLaps") + 1);
        GameDriver.waitFor("the win sound", 5000, () -> running().equals("[11]"));
        Class<?> race = scene.getClass();
        GameDriver.waitFor("the results menu", 10000,
                () -> GameDriver.num(race, "finishProgress") >= GameDriver.num(race, "finishFrames"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SOFT_LEFT);
        game.waitForState(20, 5000);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 5000);

        // Sound off in the options: nothing plays, and no menu makes a player until it is on again.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForState(22, 5000);
        game.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.num(screen, "soundOn"));
        assertEquals("[]", running());
        assertEquals(-1, GameDriver.num(screen, "playingSound"));
        // A copy of the entries as they are, so the comparison below shows that no player was made
        // or replaced.
        Object[] players = sounds().clone();
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 5000);
        assertArrayEquals(players, sounds());
        // Sound on plays the menu music again, though it once played to its end.
        game.press(GameDriver.FIRE);
        game.waitForState(22, 5000);
        game.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.num(screen, "soundOn"));
        assertEquals("[9]", running());
    }

    private Object[] sounds() throws Exception {
        return (Object[]) GameDriver.get(screen, "sounds");
    }

    /** The sounds whose player is started (400) and whose sequencer plays, e.g. "[9]". */
    private String running() throws Exception {
        List<Integer> running = new ArrayList<>();
        Object[] players = sounds();
        for (int i = 0; i < players.length; i++) {
            // 400 is the MMAPI Player.STARTED state.
            if (players[i] != null && (Integer) GameDriver.call(players[i], "getState") == 400) {
                Sequencer sequencer = (Sequencer) GameDriver.get(players[i], "sequencer");
                // A started player counts only while its sequencer is actually running.
                if (sequencer != null && sequencer.isRunning()) {
                    running.add(i);
                }
            }
        }
        return running.toString();
    }
}
