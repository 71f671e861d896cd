import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resources loadGameData reads at start-up (fonts, string tables, menu images),
 * checked through the game's own loading code. The game is paused on the sound prompt, so the
 * test's calls do not race its loop.
 */
public class MenuResourcesTest {
    static GameDriver game;
    static Object screen;
    static Class<?> gs;

    @BeforeClass
    public static void startAndPause() throws Exception {
        // A new, empty record directory, so start-up stops at the sound prompt (state 69).
        game = GameDriver.start(Files.createTempDirectory("rms").toString());
        game.waitForState(69, 30000);
        // With the loop paused, the reflective calls below do not run alongside it.
        game.pause();
        screen = game.screen();
        gs = screen.getClass();
    }

    @Test
    public void fontsLoadWithEveryPaletteTheCodeSelects() throws Exception {
        // At least one entry for each of the 256 ISO-8859-1 codes.
        assertTrue("charMap covers ISO-8859-1", ((byte[]) GameDriver.get(game.gameClass("BitmapFont"), "charMap")).length >= 256);
        String[] fonts = {"titleFont", "smallFont", "bodyFont", "hudFont"};
        // One list of palette indices per font, in the same order as fonts.
        int[][] palettes = {{0, 1}, {0, 1, 2}, {0, 4}, {0}};
        for (int f = 0; f < 4; f++) {
            Object font = GameDriver.get(screen, fonts[f]);
            assertNotNull(fonts[f] + " frames", GameDriver.get(font, "frameSizes"));
            for (int p : palettes[f]) {
                assertTrue(fonts[f] + " has palette " + p, p < GameDriver.num(font, "paletteCount"));
                // Builds the images for palette p so images[p] can be checked.
                GameDriver.call(font, "cacheImages", p, 0, -1, -1);
                assertNotNull(fonts[f] + " palette " + p + " image", ((Object[]) GameDriver.get(font, "images"))[p]);
            }
        }
        Object title = GameDriver.get(screen, "titleFont");
        GameDriver.call(title, "measureText", "STREET RACER");
        Class<?> bf = game.gameClass("BitmapFont");
        // measureText leaves its result in these static fields of BitmapFont.
        int width = GameDriver.num(bf, "textWidth"), height = GameDriver.num(bf, "textHeight");
        // "STREET RACER" is 12 characters, so at least 3 px each gives 36; 240 is the width of the
        // 240x320 menu image.
        assertTrue("width " + width, width >= 3 * 12 && width <= 240);
        assertTrue("height " + height, height >= 8 && height <= 40);
    }

    @Test
    public void allFiveLanguagesLoadTheSameStringIds() throws Exception {
        Class<?> strings = game.gameClass("Strings");
        // -1 until the first language sets the count that the others must match.
        int count = -1;
        try {
            for (int lang = 0; lang < 5; lang++) {
                String[] table = loadLanguage(strings, lang);
                assertNotNull("language " + lang, table);
                if (count < 0) {
                    count = table.length;
                }
                assertEquals("language " + lang + " string count", count, table.length);
                for (int id = 0; id < table.length; id++) {
                    assertNotNull("language " + lang + " string " + id, table[id]);
                }
            }
            // Strings.getString(0, 135) is the highest id the code reads (drawVersion).
            assertTrue("count " + count, count > 135);
        } finally {
            // Language 0 is loaded again so the other tests, which share this screen, see it.
            loadLanguage(strings, 0);
        }
    }

    private String[] loadLanguage(Class<?> strings, int lang) throws Exception {
        GameDriver.set(screen, "languageIndex", lang);
        // Both the cached table and the screen's reference are cleared, so loadStrings reads the
        // language again.
        GameDriver.call(strings, "unloadTable", 0);
        GameDriver.set(screen, "strings", null);
        GameDriver.call(screen, "loadStrings");
        // Row 0 of Strings.strings is the table just loaded.
        return ((String[][]) GameDriver.get(strings, "strings"))[0];
    }

    @Test
    public void menuImagesLoadWithTheSizesDrawnFromThem() throws Exception {
        // loadSplash's images are dropped once the splash is gone, so they are loaded again. Its
        // third image only feeds the title screen (state 56), which nothing enters.
        GameDriver.call(screen, "loadSplash");
        String[] splash = {"Logo", "splash"};
        for (int i = 0; i < 2; i++) {
            assertNotNull("/Res/" + splash[i] + ".png", ((Object[]) GameDriver.get(screen, "splashImages"))[i]);
        }
        Object[] menu = (Object[]) GameDriver.get(screen, "menuImages");
        // Exactly 240x320.
        size("/Res/Menu0.png", menu[0], 240, 320);
        assertNotNull("/Res/Menu1.png", menu[1]);
        assertNotNull("/Res/Menu2.png (the banner)", GameDriver.get(screen, "banner"));
        for (String name : new String[] {"select", "back", "lock", "cop"}) {
            assertNotNull(name + " image", GameDriver.get(screen, name + "Image"));
        }
        Object[] logos = (Object[]) GameDriver.get(screen, "logoImages");
        for (int i = 0; i < 5; i++) {
            assertNotNull("logo " + i, logos[i]);
        }
        // it01-it03 also serve drawTrackInfo and drawCarInfo, which load them by the same path.
        Object[] items = (Object[]) GameDriver.get(screen, "itemImages");
        for (int i = 0; i < 3; i++) {
            assertNotNull("/Res/it0" + (i + 1) + ".png", items[i]);
        }
        // Four 14x10 flags side by side.
        size("/Res/flag_car.png", GameDriver.get(screen, "flagImage"), -56, -10);
    }

    /** Exact size, or at least the size when given negative. */
    static void size(String path, Object image, int w, int h) {
        assertNotNull(path, image);
        Image img = (Image) image;
        String got = path + " is " + img.getWidth() + "x" + img.getHeight();
        // A negative w or h means "at least -w by -h"; otherwise the size must match exactly.
        assertTrue(got, w < 0 ? img.getWidth() >= -w && img.getHeight() >= -h : img.getWidth() == w && img.getHeight() == h);
    }
}
