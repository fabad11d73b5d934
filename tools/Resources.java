/*
 * Writes the game's resources into the classes directory; the build runs it before the tests:
 *     java tools/Resources.java target/classes
 * /CONFIG lists the files and the records the loader reads (GameCanvas.loadConfig, streamRecords):
 * the 74 sprite groups with their palettes, the 18 sounds, levelData 0..10, animData 0..27 and
 * intData 0..8, in that order, each with the stages that load it. /TEXTS, /TEXTS1 and /TEXTS2 hold
 * the 525 texts. All art is placeholder art: a sprite's frames are flat boxes in its palette's
 * colour (format: FrameTable's header), a font draws with the phone's system font, and every
 * sound is a silent MIDI file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Resources {
    /*
     * Sprite groups, one line each, in slot order:
     *   stages    the loader stages that load it: 0-9, 1, 2,5 ...; "-" for none
     *   palettes  one RRGGBB colour per palette; "font" first makes it a font of that size
     *             (small, medium, large) drawn in each palette's colour
     *   frames    N*WxH: N boxes centred on the draw point; N*WxH/tl: with the top left at it;
     *             WxH@X,Y: one box with its top left at X,Y from the draw point
     *   anims     items joined by commas, each adding animations in turn: N*S adds N animations
     *             of S steps, where step k of animation a shows frame (a + k) mod the frame count;
     *             {F F ...} adds one animation showing those frames. Steps last 2 ticks, or D with
     *             a /D after the item.
     */
    static final String SPRITES = """
        0  | -    | -                             | -                         | -
        1  | 0-9  | font medium FFFFFF FFD040 60C0FF | -                    | -
        2  | 0-9  | font small 202020 FFFFFF FFD040 | -                       | -
        3  | 0-9  | font small FFFFFF FFD040      | -                         | -
        4  | 1-9  | 3060A0                        | 3*56x18                   | -
        5  | 1-9  | 284878                        | 2*8x8 160x36@-160,-18 160x36@0,-18 | -
        6  | 1    | C08040                        | 14*40x40                  | 14*2
        7  | -    | -                             | -                         | -
        8  | 1-9  | FFD040                        | 3*12x12                   | 7*2
        9  | -    | -                             | -                         | -
        10 | -    | -                             | -                         | -
        11 | -    | 808080                        | 3*16x16                   | -
        12 | 1-9  | 40A0E0                        | 22*20x20                  | 16*2
        13 | 1-9  | 284878                        | 10*60x60 320x40/tl 3*60x60 6*60x60 | -
        14 | 1-9  | 183050                        | 1*320x213/tl              | -
        15 | 1-9  | FFD040                        | 2*10x10                   | -
        16 | -    | -                             | -                         | -
        17 | 1    | 70A070 A0D0A0                 | 7*24x24                   | -
        18 | -    | -                             | -                         | -
        19 | 1    | 505050 A0A0A0 E0C040          | 7*24x24                   | -
        20 | 2    | C0C0C0                        | 18*24x24                  | 18*2
        21 | 2    | C0C0C0                        | 9*24x24                   | 2*2
        22 | 1-2  | E04040 40A0E0 40C040 E0C040 C060E0 E08030 | 17*40x60      | 17*2
        23 | 2    | C0C0C0                        | 2*24x24                   | 2*2
        24 | 1-9  | E04040                        | 41*40x60                  | 41*2
        25 | 1-9  | 40A0E0                        | 41*40x60                  | 41*2
        26 | 1-9  | 40C040                        | 41*40x60                  | 41*2
        27 | 1-9  | E0C040                        | 41*40x60                  | 41*2
        28 | 1-9  | C060E0                        | 41*40x60                  | 41*2
        29 | 1-9  | E08030                        | 41*40x60                  | 41*2
        30 | -    | -                             | -                         | -
        31 | -    | C0C0C0                        | 9*24x24                   | -
        32 | -    | C0C0C0                        | 4*24x24                   | 4*2
        33 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 62*24x24 | 16*2
        34 | -    | -                             | -                         | -
        35 | -    | C0C0C0                        | 4*24x24                   | 4*2
        36 | -    | C0C0C0                        | 4*24x24                   | 4*2
        37 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 5*24x24 | 5*2
        38 | -    | -                             | -                         | -
        39 | -    | C0C0C0                        | 4*24x24                   | -
        40 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 48*24x24 | 48*2
        41 | -    | C0C0C0                        | 48*24x24                  | 48*2
        42 | -    | C0C0C0                        | 39*24x24                  | 19*2
        43 | -    | C0C0C0                        | 22*24x24                  | 22*2
        44 | -    | C0C0C0                        | 22*24x24                  | 22*2
        45 | -    | C0C0C0                        | 26*24x24                  | 26*2
        46 | -    | C0C0C0                        | 128*16x16/tl              | -
        47 | -    | C0C0C0                        | 128*16x16/tl              | -
        48 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 22*24x24 | 22*14
        49 | -    | -                             | -                         | -
        50 | -    | -                             | -                         | -
        51 | -    | -                             | -                         | -
        52 | -    | -                             | -                         | -
        53 | -    | C0C0C0                        | 40*24x24                  | 40*2
        54 | -    | C0C0C0                        | 1*24x24                   | 1*2
        55 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 104*24x24 | 18*12
        56 | -    | C0C0C0                        | 104*24x24                 | 18*12
        57 | -    | C0C0C0                        | 10*24x24                  | 10*2
        58 | -    | C0C0C0                        | 76*24x24                  | 10*2
        59 | -    | C0C0C0                        | 7*24x24                   | 25*2
        60 | -    | -                             | -                         | -
        61 | 7    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 60x10@0,0 60x8@0,0 60x14@0,0 60x4@0,0 60x18@0,0 | {0}, {0 1}, {0 1}, {2 2 0}, {2 2 0}, {0}, {3}, {1 0}/1, {1 0}/1, {0}, {0}, {0}, {4 0}, {0}, {0}, {0 0}, {0}, {0}, {4 4}
        62 | -    | -                             | -                         | -
        63 | 7    | FFFFFF E04040 E0A030 40C040 40A0E0 C060E0 F0E060 202020 | 8x8 6x6 20x15@0,-15 20x11@0,-11 20x7@0,-7 20x3@0,-3 0x0 20x28@0,-28 20x22@0,-22 10x10@-5,-10 12x8@-6,-8 8x12@-4,-12 4x4@-12,-12 4x4@8,-12 4x4@-12,8 4x4@8,8 6x6@-15,-15 6x6@9,-15 6x6@-15,9 6x6@9,9 10x3@-5,-1 6x6 4x4 2x2 | {6 5}, {5}, {2}, {3}, {4}, {6 2 6 2}/1, {6 3 6 3}/1, {6 4 6 4}/1, {2}, {3}, {4}, {8 2}, {8 3}, {7 7 7}, {7 7 7}, {6 2 6 2}/1, {6 3 6 3}/1, {6 4 6 4}/1, {0}, {0 1}, {0}, {9}, {10}, {11}, {2}, {2}, {2}, {2 3 2 3}, {2 3}, {2}, {2}, {2}, {2 3 2 3}, {2 3}, {2}, {2}, {2}, {2 3 2 3}, {2 3}, {12 6}, {13 6}, {14 6}, {15 6}, {16 6}, {17 6}, {18 6}, {19 6}, {0 6}/3, {2}, {3}, {2}, {3}, {4}, {6 2 6 2}/1, {6 3 6 3}/1, {6 4 6 4}/1, {2}, {3}, {2}, {3}, {4}, {8 2}, {8 3}, {7 7 7}, {7 7 7}, {6 2 6 2}/1, {6 3 6 3}/1, {6 4 6 4}/1, {2}, {2}, {3}, {4}, {6 2 6 2}/1, {6 3 6 3}/1, {6 4 6 4}/1
        64 | -    | -                             | -                         | -
        65 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 46*24x24 | 46*2
        66 | -    | C0C0C0                        | 72*24x24                  | 72*2
        67 | -    | C0C0C0                        | 9*24x24                   | -
        68 | -    | C0C0C0                        | 1*24x24                   | -
        69 | -    | C0C0C0                        | 2*56x11/tl                | -
        70 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 108*40x60 | 108*2
        71 | -    | -                             | -                         | -
        72 | 1    | 3060A0                        | 1*121x17                  | -
        73 | 0    | F0F0F0                        | 1*160x80                  | -
        """;

    // Sounds 0..17: the stages that load them (every sound is a silent MIDI file).
    static final String SOUNDS = "1-9";

    /*
     * Data tables: levelData 0..10 ("level", type 3), animData 0..27 ("anim", type 4) and intData
     * 0..8 ("int", type 5), one line each that any stage loads: kind index | stages | content.
     * The content is "cos" or the name of a table below, whose numbers (# starts a comment) go in
     * as bytes for levelData, one entry of bytes per line for animData, and as ints for intData.
     */
    static final String DATA = """
        level 0 | 0-9 | cos
        # beat game (command 5)

        # track game (command 6)

        # maze (command 7)

        # runner (command 8)

        # flight game (command 9)

        # football bricks (command 10)
        level 7 | 7 | FOOTBALL_VALUES
        anim 19 | 7 | FOOTBALL_LEVEL_1
        anim 20 | 7 | FOOTBALL_LEVEL_2
        anim 21 | 7 | FOOTBALL_LEVEL_3
        anim 22 | 7 | FOOTBALL_LEVEL_4
        anim 23 | 7 | FOOTBALL_LEVEL_5
        anim 24 | 7 | FOOTBALL_LEVEL_6
        anim 25 | 7 | FOOTBALL_LEVEL_7
        anim 26 | 7 | FOOTBALL_LEVEL_8
        anim 27 | 7 | FOOTBALL_LEVEL_9

        # arrow typing (command 11)

        # duel (command 12)

        """;

    // The games' tables, named in DATA.

    // beat game (command 5)

    // track game (command 6)

    // maze (command 7)

    // runner (command 8)

    // flight game (command 9)

    // football bricks (command 10)

    /*
     * The level values, a line per level (GameLoop.runPhase3 reads them as unsigned bytes):
     * damage per hit (100 hit points a target), tries, the footballer's start speed, top speed
     * and speed gain (pixels a frame), his left x and his line y, the aim spread of a kick and of
     * a catcher's throw (degrees); in 1/8 pixel a frame: the power-kick speed, the kick speed, the
     * height kick, the throw speed, the loss per hit of a target and of a wall, the bounce lost
     * at a wall; the score: points per hit point knocked off, hundreds of points per try left.
     */
    static final String FOOTBALL_VALUES = """
        50 3  6 14 2  130 180  90 60  112  64 64 64  2 1 8  50 50
        50 3  6 14 2  130 180  90 60  112  64 64 64  2 1 8  50 50
        50 3  6 14 2  130 180  90 60  112  72 64 64  2 1 8  50 50
        50 3  6 14 2  130 180  90 60  112  72 64 64  2 1 8  50 50
        40 3  6 14 2  130 180  90 60  120  80 64 64  2 1 8  50 50
        40 3  6 14 2  130 180  90 60  120  80 64 64  2 1 8  50 50
        40 3  6 16 2  130 180  90 60  120  88 64 64  2 1 8  50 50
        34 3  6 16 2  130 180  90 60  128  88 64 64  2 1 8  50 50
        34 3  6 16 2  130 180  90 60  128  96 64 64  2 1 8  50 50
        """;

    /*
     * The levels: 0, 0, columns (at most 9), rows (at most 6), then the cells row by row, a comma
     * after each row. 1 a target, 2 a sliding target (alone in its row), 3 a catcher, 4 a sliding
     * catcher (alone in its row), 6 a target of the other look; catchers sit no lower than y 130.
     * A row of 5 under the targets is the defenders' line.
     */
    static final String FOOTBALL_LEVEL_1 = """
        0 0 5 2  1 1 1 1 1,  1 1 1 1 1
        """;

    static final String FOOTBALL_LEVEL_2 = """
        0 0 7 3  1 1 1 1 1 1 1,  0 0 0 2 0 0 0,  0 1 1 0 1 1 0
        """;

    static final String FOOTBALL_LEVEL_3 = """
        0 0 7 3  3 1 1 1 1 1 3,  1 1 1 1 1 1 1,  0 0 1 1 1 0 0
        """;

    static final String FOOTBALL_LEVEL_4 = """
        0 0 7 4  1 1 1 1 1 1 1,  6 6 0 6 0 6 6,  0 1 1 1 1 1 0,  5 5 5 5 5 5 5
        """;

    static final String FOOTBALL_LEVEL_5 = """
        0 0 9 4  0 3 0 1 1 1 0 3 0,  1 1 1 1 1 1 1 1 1,  0 0 0 0 2 0 0 0 0,  5 5 5 5 5 5 5 5 5
        """;

    static final String FOOTBALL_LEVEL_6 = """
        0 0 9 4  6 1 1 1 6 1 1 1 6,  0 0 0 4 0 0 0 0 0,  1 1 1 1 1 1 1 1 1,  0 0 0 0 0 0 2 0 0
        """;

    static final String FOOTBALL_LEVEL_7 = """
        0 0 9 5  3 1 1 1 6 1 1 1 3,  1 6 1 6 1 6 1 6 1,  0 0 4 0 0 0 0 0 0,  0 0 0 0 0 2 0 0 0,  5 5 5 5 5 5 5 5 5
        """;

    static final String FOOTBALL_LEVEL_8 = """
        0 0 9 4  1 1 1 1 1 1 1 1 1,  0 3 0 6 6 6 0 3 0,  0 1 1 1 1 1 1 1 0,  0 0 0 0 2 0 0 0 0
        """;

    static final String FOOTBALL_LEVEL_9 = """
        0 0 9 5  6 6 6 6 6 6 6 6 6,  3 0 1 1 1 1 1 0 3,  0 0 0 0 4 0 0 0 0,  0 0 2 0 0 0 0 0 0,  5 5 5 5 5 5 5 5 5
        """;

    // arrow typing (command 11)

    // duel (command 12)


    // The texts, by id; the ids left out are empty.
    static final String TEXTS = """
        0	New minigame unlocked!
        1	Play
        2	Ranking
        3	About
        4	Eight Games|Version 1.0
        5	Tour
        6	Level Mode
        7	Choose your character
        10	Record Mode
        12	Options
        14	Help
        16	Exit
        27	Resume
        29	Sound: On
        30	Sound: Off
        31	Vibration: On
        32	Vibration: Off
        34	Restart
        35	Main Menu
        36	Yes
        37	No
        38	Quit to the main menu?
        39	Try again?
        40	Restart this minigame?
        41	Quit the game?
        46	Level
        56	Park Cup
        57	Harbour Cup
        58	Desert Cup
        59	Snow Cup
        60	Jungle Cup
        61	Star Cup
        72	New record!
        73	Well done!
        74	Too bad!
        87	Event
        103	Dance Beat
        104	Rolling Ball
        105	Maze Chase
        106	Street Runner
        107	Sky Launch
        108	Kick Breaker
        109	Arrow Rush
        110	The Duel
        111	Press the matching arrow (2/4/6/8) as each note reaches the centre.|When the power bar is full, press 0 for a boost!
        112	Steer the ball with 4 and 6.|Collect items to grow, avoid walls and bumpers, and reach the target score!
        113	Move with 2/4/6/8 and eat all the dots.|Avoid the monsters, or grab a power item and chase them!
        114	Your hero runs on their own. Press 5 to jump and kick.|If you get grabbed, press 5 fast to break free!
        115	Launch your hero as far as you can.|Hit the boosters, avoid the blockers, and press 5 when asked for an extra push!
        116	Move with 4 and 6, press 5 to kick off.|Bounce the ball to knock down every target, and do not let it drop!
        117	Press the arrows shown on each walker, in order (2/4/6/8 and 5).|Fill the progress bar before you run out of tries!
        118	Press 5 to strike, 9 for a heavy blow. Hold 2 or 8 to block, 4 to dodge.|When your special is ready, press 0!
        119	Get ready!
        120	Go!
        123	Target
        124	Record
        125	Distance
        129	Bounce up!
        130	Super boost!
        131	Speed up!
        132	Slow down!
        133	Crash!
        134	Combo up!
        135	Good!
        136	Great!
        137	Nice!
        138	Miss!
        139	Progress
        145	Your rank:
        146	Rookie
        147	Amateur
        148	Contender
        149	Pro
        150	Star
        151	Legend
        165	Oops!
        166	Keep the beat!
        167	Focus, focus!
        168	Back in step!
        177	Whatever.
        178	Stay cool.
        179	Just warming up.
        180	No big deal.
        189	Oh no, sorry!
        190	I slipped...
        191	I can do this!
        192	Try again, me!
        201	Grr! Again!
        202	Watch the beat!
        203	No more misses!
        204	Get it together!
        213	Ha, my feet!
        214	Left is right?
        215	Oops, silly me!
        216	That was style!
        225	Breathe...
        226	Find the rhythm.
        227	Calm and steady.
        228	Listen closely.
        232	They are after me! Run!
        233	Go, go, go!
        234	Jump with 5!
        235	Keep it up!
        236	Nearly there!
        237	Too easy.
        238	Watch the gaps.
        239	Smooth moves.
        240	Stay cool.
        241	Do not trip...
        242	Jump early!
        243	I am fast!
        244	Do not look back!
        245	Out of my way!
        246	Kick it with 5!
        247	Faster!
        248	Nothing stops me!
        249	Wheee!
        250	Mind the bins!
        251	Run, legs, run!
        252	Is it lunch yet?
        253	Steady pace.
        254	Look ahead.
        255	Time your jump.
        256	Breathe and run.
        268	Extra try!
        269	Power kick!
        270	Piercing kick!
        271	Eat all the dots!
        272	I will find you!
        279	Press
        280	Great job!
        281	Yes! Keep going!
        282	Super fast!
        283	Nailed it!
        284	Wow, nice!
        285	Oops!
        286	Not that one!
        287	Come on!
        288	Try again!
        289	Almost!
        290	Stay sharp!
        291	Smooth.
        292	Too easy.
        293	Cool moves.
        294	Like a pro.
        295	Nice and clean.
        296	Hmm, no.
        297	Not my style.
        298	Whatever.
        299	Slip of the hand.
        300	Chill, chill.
        301	No worries.
        302	I did it!
        303	Yay, that worked!
        304	Oh, nice!
        305	Getting better!
        306	That felt good!
        307	Oh no...
        308	Sorry!
        309	I missed it...
        310	So many arrows!
        311	Wait for me!
        312	I can do better!
        313	Take that!
        314	Next one!
        315	Boom! Done!
        316	Too strong!
        317	Bring more!
        318	Argh!
        319	That is it!
        320	No way!
        321	Focus!
        322	Grr!
        323	Not again!
        324	Ta-da!
        325	Easy peasy!
        326	I am a genius!
        327	High five!
        328	Look, no hands!
        329	Whoops!
        330	Wrong button!
        331	My thumbs slipped!
        332	Was that left?
        333	Ha, oops!
        334	Nobody saw that!
        335	Well done.
        336	Right on time.
        337	Steady work.
        338	Good focus.
        339	Perfect rhythm.
        340	Slow down.
        341	Read the arrows.
        342	Patience.
        343	A small slip.
        344	Breathe.
        345	Stay calm.
        362	Hits
        436	Final duel
        437	Beat the champion!
        442	The champion won. Try again?
        524	,
""";

    static final List<String> fileNames = new ArrayList<>();
    static final List<byte[]> files = new ArrayList<>();
    static final List<int[]> records = new ArrayList<>();
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        String[] sprites = SPRITES.split("\n");
        for (int id = 0; id < 74; id++) {
            addSpriteGroup(id, cells(sprites[id]));
        }
        ByteArrayOutputStream sounds = new ByteArrayOutputStream();
        int soundFile = fileNames.size();
        for (int i = 0; i < 18; i++) {
            records.add(new int[] {2, stageMask(SOUNDS), soundFile, sounds.size()});
            sounds.write(silentMidi());
        }
        addFile("sounds", sounds.toByteArray());
        String[][] data = new String[3][];
        data[0] = new String[11];
        data[1] = new String[28];
        data[2] = new String[9];
        for (String line : DATA.split("\n")) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] c = cells(line);
            String[] kind = c[0].split(" ");
            data["level anim int".indexOf(kind[0]) / 5][Integer.parseInt(kind[1])] = c[1] + "|" + c[2];
        }
        for (int type = 0; type < 3; type++) {
            for (int i = 0; i < data[type].length; i++) {
                if (data[type][i] == null) {
                    records.add(new int[] {3 + type, 0, 0, 0});
                } else {
                    String[] c = data[type][i].split("\\|");
                    records.add(new int[] {3 + type, stageMask(c[0]), fileNames.size(), 0});
                    addFile("d" + type + "_" + i, table(type, c[1].trim()));
                }
            }
        }
        writeConfig();
        byte[] texts = texts();
        write("TEXTS", texts);
        write("TEXTS1", texts);
        write("TEXTS2", texts);
    }

    static String[] cells(String line) {
        String[] c = line.trim().split("\\|");
        for (int i = 0; i < c.length; i++) {
            c[i] = c[i].trim();
        }
        return c;
    }

    static int stageMask(String stages) {
        int mask = 0;
        if (stages.equals("-")) {
            return 0;
        }
        for (String part : stages.split(",")) {
            String[] range = part.split("-");
            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[range.length - 1]);
            for (int s = from; s <= to; s++) {
                mask |= 1 << s;
            }
        }
        return mask;
    }

    static void addFile(String name, byte[] content) throws IOException {
        fileNames.add(name);
        files.add(content);
        write(name, content);
    }

    static void write(String name, byte[] content) throws IOException {
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            file.write(content);
        }
    }

    // A group's records: the head (modules, frames, animations, palette 0), then one per palette.
    static void addSpriteGroup(int id, String[] c) throws IOException {
        int stages = stageMask(c[1]);
        if (c[2].equals("-")) {
            records.add(new int[] {0, 0, 0, 0});
            return;
        }
        List<String> colours = new ArrayList<>(List.of(c[2].split("\\s+")));
        boolean font = colours.get(0).equals("font");
        int fontSize = 0;
        if (font) {
            colours.remove(0);
            fontSize = new int[] {8, 0, 16}["small medium large".indexOf(colours.remove(0)) / 6];
        }
        List<int[]> boxes = new ArrayList<>();
        if (!c[3].equals("-")) {
            for (String token : c[3].split("\\s+")) {
                int count = 1;
                if (token.contains("*")) {
                    count = Integer.parseInt(token.substring(0, token.indexOf('*')));
                    token = token.substring(token.indexOf('*') + 1);
                }
                String[] size = token.split("[x@/,]");
                int w = Integer.parseInt(size[0]);
                int h = Integer.parseInt(size[1]);
                int x = -w / 2;
                int y = -h / 2;
                if (token.endsWith("/tl")) {
                    x = 0;
                    y = 0;
                } else if (token.contains("@")) {
                    x = Integer.parseInt(size[2]);
                    y = Integer.parseInt(size[3]);
                }
                for (int i = 0; i < count; i++) {
                    boxes.add(new int[] {x, y, w, h});
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(font ? 1 : 0);
        // One module per frame: palette index 1 inside a border of index 2.
        d.writeShort(boxes.size());
        for (int[] box : boxes) {
            d.writeShort(box[2]);
            d.writeShort(box[3]);
            d.writeByte(0);
            for (int y = 0; y < box[3]; y++) {
                for (int x = 0; x < box[2]; x++) {
                    d.writeByte(x == 0 || y == 0 || x == box[2] - 1 || y == box[3] - 1 ? 2 : 1);
                }
            }
        }
        d.writeShort(boxes.size());
        for (int f = 0; f < boxes.size(); f++) {
            int[] box = boxes.get(f);
            d.writeByte(1);
            d.writeShort(f);
            d.writeShort(box[0]);
            d.writeShort(box[1]);
            d.writeByte(0);
            for (int v : box) {
                d.writeShort(v);
            }
        }
        List<int[]> anims = new ArrayList<>();
        for (String item : c[4].equals("-") ? new String[0] : c[4].split(",")) {
            String[] timed = item.trim().split("/");
            int ticks = timed.length > 1 ? Integer.parseInt(timed[1]) : 2;
            if (timed[0].startsWith("{")) {
                String[] frames = timed[0].replaceAll("[{}]", "").trim().split("\\s+");
                int[] steps = new int[frames.length * 2];
                for (int k = 0; k < frames.length; k++) {
                    steps[k * 2] = Integer.parseInt(frames[k]);
                    steps[k * 2 + 1] = ticks;
                }
                anims.add(steps);
            } else {
                String[] n = timed[0].split("\\*");
                for (int a = 0, count = Integer.parseInt(n[0]); a < count; a++) {
                    int[] steps = new int[Integer.parseInt(n[1]) * 2];
                    for (int k = 0; k < steps.length / 2; k++) {
                        steps[k * 2] = (anims.size() + k) % boxes.size();
                        steps[k * 2 + 1] = ticks;
                    }
                    anims.add(steps);
                }
            }
        }
        d.writeShort(anims.size());
        for (int[] steps : anims) {
            d.writeByte(steps.length / 2);
            for (int k = 0; k < steps.length; k += 2) {
                d.writeShort(steps[k]);
                d.writeByte(steps[k + 1]);
            }
        }
        if (font) {
            d.writeByte(fontSize);
            d.writeByte(0);
            d.writeShort(0);
            d.writeShort(2);
        }
        int file = fileNames.size();
        for (int p = 0; p < colours.size(); p++) {
            records.add(new int[] {p == 0 ? 0 : 1, stages, file, p == 0 ? 0 : d.size()});
            int rgb = Integer.parseInt(colours.get(p), 16);
            if (font) {
                d.writeShort(1);
                d.writeInt(0xFF000000 | rgb);
            } else {
                int dark = (rgb >> 1) & 0x7F7F7F;
                d.writeShort(3);
                d.writeInt(0);
                d.writeInt(0xFF000000 | rgb);
                d.writeInt(0xFF000000 | dark);
            }
        }
        addFile("s" + id, bytes.toByteArray());
    }

    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(4);
        d.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        return bytes.toByteArray();
    }

    // A data record in the loader's format for its type: 0 levelData, 1 animData, 2 intData.
    static byte[] table(int type, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        if (content.equals("cos")) {
            // 91 big-endian shorts: round(4096 cos d) for d = 0..90 degrees
            for (int deg = 0; deg <= 90; deg++) {
                d.writeShort((int) Math.round(4096 * Math.cos(Math.toRadians(deg))));
            }
            return bytes.toByteArray();
        }
        List<int[]> lines = new ArrayList<>();
        for (String line : ((String) Resources.class.getDeclaredField(content).get(null)).split("\n")) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                lines.add(Arrays.stream(line.split("[\\s,]+")).mapToInt(Integer::parseInt).toArray());
            }
        }
        if (type == 1) {
            // an entry count, then each entry as a big-endian length and its bytes
            d.writeByte(lines.size());
            for (int[] line : lines) {
                d.writeShort(line.length);
                for (int v : line) {
                    d.writeByte(v);
                }
            }
            return bytes.toByteArray();
        }
        int[] values = lines.stream().flatMapToInt(Arrays::stream).toArray();
        if (type == 2) {
            // a little-endian count, then little-endian ints
            d.writeByte(values.length);
            d.writeByte(values.length >> 8);
            for (int v : values) {
                d.writeInt(Integer.reverseBytes(v));
            }
        } else {
            for (int v : values) {
                d.writeByte(v);
            }
        }
        return bytes.toByteArray();
    }

    static void writeConfig() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(fileNames.size());
        for (String name : fileNames) {
            d.writeUTF(name);
        }
        for (byte[] content : files) {
            d.writeInt(content.length);
        }
        d.writeShort(records.size());
        for (int[] record : records) {
            for (int v : record) {
                d.writeInt(v);
            }
        }
        write("CONFIG", bytes.toByteArray());
    }

    static byte[] texts() throws IOException {
        String[] texts = new String[525];
        for (String line : TEXTS.split("\n")) {
            String[] c = line.trim().split("\t", 2);
            texts[Integer.parseInt(c[0])] = c[1];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (String text : texts) {
            d.writeUTF(text == null ? "" : text);
        }
        return bytes.toByteArray();
    }
}
