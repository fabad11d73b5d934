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
        12 | 1-9  | 40A0E0                        | 7*12x12 36x36@-125,23 36x36@-75,23 36x36@-25,23 36x36@25,23 36x36@75,23 36x36@125,23 3*12x12 16x16@-115,33 16x16@-65,33 16x16@-15,33 16x16@35,33 16x16@85,33 16x16@135,33 | 10*2, {7 16 7 16 7 16}/3, {8 17 8 17 8 17}/3, {9 18 9 18 9 18}/3, {10 19 10 19 10 19}/3, {11 20 11 20 11 20}/3, {12 21 12 21 12 21}/3
        13 | 1-9  | 284878                        | 10*60x60 320x40/tl 3*60x60 6*60x60 | -
        14 | 1-9  | 183050                        | 1*320x213/tl              | -
        15 | 1-9  | FFD040                        | 2*10x10                   | -
        16 | -    | -                             | -                         | -
        17 | 1    | 70A070 A0D0A0                 | 36x36@-125,23 36x36@-75,23 36x36@-25,23 36x36@25,23 36x36@75,23 36x36@125,23 300x56@-132,13 | -
        18 | -    | -                             | -                         | -
        19 | 1    | 505050 A0A0A0 E0C040          | 36x6@-125,63 36x6@-75,63 36x6@-25,63 36x6@25,63 36x6@75,63 36x6@125,63 304x60@-134,11 | -
        20 | 2    | C0C0C0                        | 24x24 28x28 11*24x24 24*18x18 44x44 52x52 60x60 60x12 12x60 0x0 5*24x24 4*20x20 | {0}, {0}, {0}, {0}, {0}, {1 0}/1, {1 0}/1, {1 0}/1, {1 0}/1, {1 0}/1, {0}, {0}, {0}, {0}, {0}, {0}, {37 38 39 42}, {40 41 40 42}
        21 | 2    | FFD040                        | 14x14 20x20 24x24 4*14x14 16x16 12x12 | {0}, {1 2}/1
        22 | 1-2  | E04040 40A0E0 40C040 E0C040 C060E0 E08030 | 40x60 40x60@-28,-30 40x60@-12,-30 44x48@-22,-18 36x60@-18,-40 48x66@-24,-36 60x36@-30,-6 | {0 1 0 2}/3, {3 4 3 4}/3, {1 5 2 5}/3, {6 6 0}/4, {5 4 5 4}, {5 4 5 4}, {5 4 5 4}, {5 4 5 4}, {5 4 5 4}, {5 4 5 4}, {3 4 5}/3, {5 3 5 3}, {5 3 5 3}, {5 3 5 3}, {5 3 5 3}, {5 3 5 3}, {5 3 5 3}
        23 | 2    | 806040                        | 300x6@-150,-3 300x10@-150,-5 | {0}, {1 0}
        24 | 1-9  | E04040 | 41*40x60 22x22@-11,-92 22x22@-3,-92 22x22@-17,-92 22x22@-1,-88 22x22@0,-92 22x22@-19,-92 22x22@-1,-92 22x22@-7,-92 22x22@-13,-92 22x22@-7,-76 22x22@-13,-76 22x22@-21,-88 22x22@-29,-80 22x22@-21,-78 22x22@-11,-84 22x22@-33,-82 22x22@-23,-88 | 7*2, {41}, {46 46 46 42}/2, {42}/3, {43}/3, {42}/3, {42}/3, {43}/3, {57 57 57 57 44}/2, {44}/4, {43}/4, {46 46 46 45 45}/2, {45}/4, {43}/4, {46}, {46 46 46 46 47}/2, {47}/4, {43}/4, {57}, {48}, {49}/3, {50}, {51}/3, {52}/4, {53}/6, {54}, {53}/6, {52}/4, {55}, {46}, {46}, {41}, {41}, {41}, {56}/5
        25 | 1-9  | 40A0E0 | 41*40x60 22x22@-11,-92 22x22@-3,-92 22x22@-17,-92 22x22@-1,-88 22x22@0,-92 22x22@-19,-92 22x22@-1,-92 22x22@-7,-92 22x22@-13,-92 22x22@-7,-76 22x22@-13,-76 22x22@-21,-88 22x22@-29,-80 22x22@-21,-78 22x22@-11,-84 22x22@-33,-82 22x22@-23,-88 | 7*2, {41}, {46 46 46 42}/2, {42}/3, {43}/3, {42}/3, {42}/3, {43}/3, {57 57 57 57 44}/2, {44}/4, {43}/4, {46 46 46 45 45}/2, {45}/4, {43}/4, {46}, {46 46 46 46 47}/2, {47}/4, {43}/4, {57}, {48}, {49}/3, {50}, {51}/3, {52}/4, {53}/6, {54}, {53}/6, {52}/4, {55}, {46}, {46}, {41}, {41}, {41}, {56}/5
        26 | 1-9  | 40C040 | 41*40x60 22x22@-11,-92 22x22@-3,-92 22x22@-17,-92 22x22@-1,-88 22x22@0,-92 22x22@-19,-92 22x22@-1,-92 22x22@-7,-92 22x22@-13,-92 22x22@-7,-76 22x22@-13,-76 22x22@-21,-88 22x22@-29,-80 22x22@-21,-78 22x22@-11,-84 22x22@-33,-82 22x22@-23,-88 | 7*2, {41}, {46 46 46 42}/2, {42}/3, {43}/3, {42}/3, {42}/3, {43}/3, {57 57 57 57 44}/2, {44}/4, {43}/4, {46 46 46 45 45}/2, {45}/4, {43}/4, {46}, {46 46 46 46 47}/2, {47}/4, {43}/4, {57}, {48}, {49}/3, {50}, {51}/3, {52}/4, {53}/6, {54}, {53}/6, {52}/4, {55}, {46}, {46}, {41}, {41}, {41}, {56}/5
        27 | 1-9  | E0C040 | 41*40x60 22x22@-11,-92 22x22@-3,-92 22x22@-17,-92 22x22@-1,-88 22x22@0,-92 22x22@-19,-92 22x22@-1,-92 22x22@-7,-92 22x22@-13,-92 22x22@-7,-76 22x22@-13,-76 22x22@-21,-88 22x22@-29,-80 22x22@-21,-78 22x22@-11,-84 22x22@-33,-82 22x22@-23,-88 | 7*2, {41}, {46 46 46 42}/2, {42}/3, {43}/3, {42}/3, {42}/3, {43}/3, {57 57 57 57 44}/2, {44}/4, {43}/4, {46 46 46 45 45}/2, {45}/4, {43}/4, {46}, {46 46 46 46 47}/2, {47}/4, {43}/4, {57}, {48}, {49}/3, {50}, {51}/3, {52}/4, {53}/6, {54}, {53}/6, {52}/4, {55}, {46}, {46}, {41}, {41}, {41}, {56}/5
        28 | 1-9  | C060E0 | 41*40x60 22x22@-11,-92 22x22@-3,-92 22x22@-17,-92 22x22@-1,-88 22x22@0,-92 22x22@-19,-92 22x22@-1,-92 22x22@-7,-92 22x22@-13,-92 22x22@-7,-76 22x22@-13,-76 22x22@-21,-88 22x22@-29,-80 22x22@-21,-78 22x22@-11,-84 22x22@-33,-82 22x22@-23,-88 | 7*2, {41}, {46 46 46 42}/2, {42}/3, {43}/3, {42}/3, {42}/3, {43}/3, {57 57 57 57 44}/2, {44}/4, {43}/4, {46 46 46 45 45}/2, {45}/4, {43}/4, {46}, {46 46 46 46 47}/2, {47}/4, {43}/4, {57}, {48}, {49}/3, {50}, {51}/3, {52}/4, {53}/6, {54}, {53}/6, {52}/4, {55}, {46}, {46}, {41}, {41}, {41}, {56}/5
        29 | 1-9  | E08030 | 41*40x60 22x22@-11,-92 22x22@-3,-92 22x22@-17,-92 22x22@-1,-88 22x22@0,-92 22x22@-19,-92 22x22@-1,-92 22x22@-7,-92 22x22@-13,-92 22x22@-7,-76 22x22@-13,-76 22x22@-21,-88 22x22@-29,-80 22x22@-21,-78 22x22@-11,-84 22x22@-33,-82 22x22@-23,-88 | 7*2, {41}, {46 46 46 42}/2, {42}/3, {43}/3, {42}/3, {42}/3, {43}/3, {57 57 57 57 44}/2, {44}/4, {43}/4, {46 46 46 45 45}/2, {45}/4, {43}/4, {46}, {46 46 46 46 47}/2, {47}/4, {43}/4, {57}, {48}, {49}/3, {50}, {51}/3, {52}/4, {53}/6, {54}, {53}/6, {52}/4, {55}, {46}, {46}, {41}, {41}, {41}, {56}/5
        30 | -    | -                             | -                         | -
        31 | 8    | C0C0C0                        | 5*8x8 208x16/tl 8x8 10x12@-10,2 6x20@-3,-2 | -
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
        55 | 6-7  | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 34*24x24 12x6@-24,-3 16x6@-28,-3 20x8@-32,-4 24x8@-36,-4 40x4@-20,-2 60x6@-30,-3 80x8@-40,-4 62*0x0 20x4@-10,12 | {0}, {1 2 3 4 5 6 7 8 9 10 11 12}, {13 14}, {15 16 17}, {18 19}, {20 21}, {22 23}/6, {24 25}/4, {26}, {27}/8, {28}/8, {29}/8, {30}, {31 32}, {33}, {34 35}, {36 37}, {38 39 40}
        56 | 6    | C0C0C0                        | 36x4@-18,-2 36x4@-18,-8 36x4@-18,-6 36x4@-18,-4 36x4@-18,-2 36x4@-18,0 36x4@-18,2 36x4@-18,4 36x4@-18,2 36x4@-18,0 36x4@-18,-2 36x4@-18,-4 36x4@-18,-6 21*36x4@-18,-2 70*0x0 | {0}, {1 2 3 4 5 6 7 8 9 10 11 12}, {13 14}, {15 16 17}, {18 19}, {20 21}, {22 23}/6, {24 25}/4, {26}, {27}/8, {28}/8, {29}/8, {30}, {31 32}, {33}, {34 35}, {36 37}, {38 39 40}
        57 | 6    | E0D0B0                        | 0x0 16x6@-8,8 24x8@-12,6 32x8@-16,6 | 9*1, {1 2 3 0}
        58 | 6    | F0B020                        | 12*24x24 15*0x0 5*6x8@-3,-8 334x3@0,-3 23*0x0 6x12/tl 10x12/tl 14x12/tl 18x12/tl 22x12/tl 6x12/tl 10x12/tl 14x12/tl 18x12/tl 22x12/tl 9*0x0 4x12@-2,-12 | 5*1, {5}/12, {6}/12, {7}/12, {8}/12, {9}/12, {10}, {11}
        59 | 6    | 78C8F0                        | 401x193@0,-216 120x30@40,-60 160x40@100,-80 20x20@60,-80 352x40@0,-126 60x60 3x3/tl | 6*1
        60 | -    | -                             | -                         | -
        61 | -    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 19*24x24 | 19*2
        62 | -    | -                             | -                         | -
        63 | -    | C0C0C0                        | 75*24x24                  | 75*2
        64 | -    | -                             | -                         | -
        65 | 8    | E04040 40A0E0 40C040 E0C040 C060E0 E08030 808080 | 20x26@-10,-26 20x32@-10,-32 24x16@-12,-16 10x10@-5,-36 14x14@-7,-40 16x28@-4,-28 16x28@-8,-28 16x28@-12,-28 18x34@-9,-34 24x16@-12,-16 | {0}/24, {3}/12, {3}, {3}, {4 4 3}/3, {1 0 1 0 1}/3, {2}/18, {2}/18, {0}, {0}/24, {3}/12, {3}, {3}, {4 4 3}/3, {1 0 1 0 1}/3, {2}/18, {2}/18, {0}, {1 0}/4, {2}, {0}, {6}, {5}/48, {6}/48, {7}/48, {8}/6, {8}/6, {8}/6, {9}/6, {9}/6, {9}/6, {4}/6, {3}, {3}, {3}, {3}, {4 3}/4
        66 | 8    | 3050A0                        | 18x18@-9,-18 18x16@-9,-16 18x18@-9,-26 24x10@-12,-10 6x12@-3,-9 6x12@-3,-3 12x6@-9,-3 12x6@-3,-3 8x8@-4,-4 8x16@-4,-12 8x16@-4,-4 16x8@-12,-4 16x8@-4,-4 12x12@-6,-6 4x6@-2,-6 4x6@-2,0 6x4@-6,-2 6x4@0,-2 4x4@-2,-2 14x14@-7,-7 16x24@-8,-24 20x30@-10,-30 8x8 | {0 1}/3, {2 2 0}, {3 3 3}, {2 0}/3, {3 3 3}, {0 1}/3, {2 2 0}, {3 3 3}, {2 0}/3, {3 3 3}, {0 1}/3, {2 2 0}, {3 3 3}, {2 0}/3, {3 3 3}, {0 1}/3, {2 2 0}, {3 3 3}, {2 0}/3, {3 3 3}, {0 1}/3, {2 2 0}, {3 3 3}, {2 0}/3, {3 3 3}, {0 1}/3, {2 2 0}, {3 3 3}, {2 0}/3, {3 3 3}, {22}, {22}, {22}, {22}, {22}, {4}, {5}, {6}, {7}, {8}, {4}, {9 14}, {10 15}, {11 16}, {12 17}, {13 18}, {14}/255, {15}/255, {16}/255, {17}/255, {18}/255, {19 4 19 4}, {19 5 19 5}, {19 6 19 6}, {19 7 19 7}, {19 8 19 8}, {4}, {4}, {4}, {9}, {10}, {11}, {12}, {13}, {4}, {20}/12, {21 20}/3, {14}, {15}, {16}, {17}, {18}
        67 | 5,8  | 4C8C3C                        | 348x36@0,88 359x64/tl 40x44@60,80 60x30@200,94 359x30/tl 24x60@280,64 80x20@120,104 348x14@0,242 30x6/tl | -
        68 | 5,8  | 806040                        | 348x6@0,251               | -
        69 | 9    | 40C040                        | 2*57x11/tl                | -
        70 | 9    | A03030 3070B0 309030 B09030 9040B0 B06020 606060 | 36x70@-18,-70 2*56x70@-18,-70 36x70@-24,-70 2*56x70@-18,-70 36x70@-24,-70 2*60x66@-18,-66 36x70@-24,-70 2*66x70@-18,-70 36x70@-24,-70 36x70@-26,-70 2*62x70@-18,-70 36x70@-24,-70 36x66@-30,-66 44x70@-18,-70 44x70@-24,-70 44x54@-18,-54 44x54@-24,-54 36x66@-28,-66 36x58@-34,-58 36x56@-26,-56 36x58@-34,-58 36x66@-28,-66 36x62@-18,-62 2*36x70@-26,-70 3*36x70@-18,-70 36x60@-40,-60 3*36x70@-18,-70 | 1*1, {13 13 13 1}/2, 5*1/3, {17 17 17 17 7}/2, 2*1/4, {28 28 28 10 10}/2, 2*1/4, 1*1, {29 29 29 29 14}/2, 2*1/4, 2*1, 1*1/3, 1*1, 1*1/3, 1*1/4, 1*1/6, 1*1, 1*1/6, 1*1/4, 6*1, 1*1/5, 3*1, 1*1, {13 13 13 1}/2, 5*1/3, {17 17 17 17 7}/2, 2*1/4, {28 28 28 10 10}/2, 2*1/4, 1*1, {29 29 29 29 14}/2, 2*1/4, 2*1, 1*1/3, 1*1, 1*1/3, 1*1/4, 1*1/6, 1*1, 1*1/6, 1*1/4, 6*1, 1*1/5, 3*1, 1*1, {13 13 13 1}/2, 5*1/3, {17 17 17 17 7}/2, 2*1/4, {28 28 28 10 10}/2, 2*1/4, 1*1, {29 29 29 29 14}/2, 2*1/4, 2*1, 1*1/3, 1*1, 1*1/3, 1*1/4, 1*1/6, 1*1, 1*1/6, 1*1/4, 6*1, 1*1/5, 3*1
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
        level 2 | 2 | beatLevels
        int 0 | 2 | beatChart0
        int 1 | 2 | beatChart1
        int 2 | 2 | beatChart2
        int 3 | 2 | beatChart3
        int 4 | 2 | beatChart4
        int 5 | 2 | beatChart5
        int 6 | 2 | beatChart6
        int 7 | 2 | beatChart7
        int 8 | 2 | beatChart8

        # track game (command 6)

        # maze (command 7)

        # runner (command 8)

        # flight game (command 9)
        level 6 | 6 | FLIGHT

        # football bricks (command 10)

        # arrow typing (command 11)
        level 8 | 8 | TYPING

        # duel (command 12)
        level 9 | 9 | DUEL
        """;

    // The games' tables, named in DATA.

    // beat game (command 5)
    // levelData[2]: a row per level: note speed (pixels a frame), starting life, life a hit adds,
    // boost meter a hit adds, life a miss takes, the scores of rating 1 and 2 in tens.
    static final String beatLevels = """
        8  60 5 10 12 22 35
        8  60 5 10 12 30 48
        9  60 5 10 14 38 60
        9  60 4 8  14 46 74
        10 60 4 8  16 54 86
        10 60 4 8  16 62 99
        11 60 3 6  18 70 112
        11 60 3 6  18 78 125
        12 60 3 6  20 86 138
        """;

    // intData 0..8: a chart per level, triples of start frame, direction (0 right, 1 left, 2 down,
    // 3 up) and beam parameter (above 63: a held note, its tail p / 90 frames behind the head).
    static final String beatChart0 = """
        12 1 0   24 3 0   36 3 0   48 1 0   60 3 0   72 2 0
        84 3 0   96 0 0   108 2 0   120 1 0   132 3 0   144 1 0
        156 3 0   168 2 0   180 3 0   192 1 0
        """;

    static final String beatChart1 = """
        12 1 0   24 2 0   36 3 0   48 0 0   60 1 0   72 1 0
        84 3 0   96 1 0   108 2 0   120 3 0   132 0 0   144 2 0
        156 1 0   168 0 0   180 2 0   192 1 0   204 3 0   216 2 0
        228 1 0   240 3 0
        """;

    static final String beatChart2 = """
        12 1 0   23 2 0   34 1 0   45 0 0   56 3 0   67 0 0
        78 1 0   89 3 270   103 0 0   114 0 0   125 1 0   136 3 0
        147 1 0   158 3 0   169 3 0   180 1 270   194 0 0   205 2 0
        216 3 0   227 1 0   238 3 0   249 3 0   260 1 0   271 2 0
        """;

    static final String beatChart3 = """
        12 3 0   22 1 0   32 0 0   42 0 0   52 3 0   62 2 0
        72 0 270   85 3 0   95 0 0   105 1 0   115 1 0   125 0 0
        135 1 0   145 1 270   158 2 0   168 1 0   178 3 0   188 2 0
        198 1 0   208 0 0   218 2 270   231 1 0   241 1 0   251 3 0
        261 2 0   271 2 0   281 3 0   291 1 0
        """;

    static final String beatChart4 = """
        12 0 0   22 1 0   32 2 0   42 1 0   52 0 0   62 1 360
        76 0 0   86 1 0   96 0 0   106 0 0   116 2 0   126 2 360
        140 1 0   150 2 0   160 3 0   170 2 0   180 1 0   190 2 360
        204 3 0   214 0 0   224 3 0   234 3 0   244 2 0   254 1 360
        268 0 0   278 1 0   288 3 0   298 2 0   308 0 0   318 2 360
        332 1 0   342 0 0
        """;

    static final String beatChart5 = """
        12 2 0   21 0 0   30 3 0   39 2 0   48 0 0   57 1 360
        70 3 0   79 2 0   88 1 0   97 3 0   106 3 0   115 3 360
        128 1 0   137 1 0   146 2 0   155 0 0   164 2 0   173 0 360
        186 2 0   195 1 0   204 3 0   213 3 0   222 3 0   231 0 360
        244 3 0   253 2 0   262 2 0   271 1 0   280 0 0   289 3 360
        302 3 0   311 0 0   320 1 0   329 2 0   338 2 0   347 3 0
        """;

    static final String beatChart6 = """
        12 3 0   20 0 0   28 3 0   36 0 0   44 2 450   57 0 0
        65 1 0   73 3 0   81 2 0   89 3 450   102 3 0   110 2 0
        118 1 0   126 3 0   134 2 450   147 3 0   155 1 0   163 3 0
        171 2 0   179 0 450   192 2 0   200 3 0   208 1 0   216 3 0
        224 0 450   237 2 0   245 0 0   253 1 0   261 2 0   269 3 450
        282 2 0   290 0 0   298 1 0   306 1 0   314 3 450   327 1 0
        335 3 0   343 1 0   351 2 0   359 2 0
        """;

    static final String beatChart7 = """
        12 1 0   20 3 0   28 3 0   36 1 0   44 3 450   57 0 0
        65 2 0   73 2 0   81 2 0   89 1 450   102 1 0   110 1 0
        118 2 0   126 0 0   134 1 450   147 0 0   155 3 0   163 1 0
        171 2 0   179 1 450   192 2 0   200 3 0   208 3 0   216 1 0
        224 0 450   237 2 0   245 3 0   253 2 0   261 2 0   269 0 450
        282 3 0   290 2 0   298 1 0   306 2 0   314 3 450   327 1 0
        335 1 0   343 3 0   351 3 0   359 1 450   372 0 0   380 3 0
        388 3 0   396 0 0
        """;

    static final String beatChart8 = """
        12 1 0   19 0 0   26 3 0   33 2 540   46 3 0   53 1 0
        60 0 0   67 2 540   80 1 0   87 3 0   94 1 0   101 0 540
        114 1 0   121 0 0   128 3 0   135 0 540   148 2 0   155 3 0
        162 1 0   169 0 540   182 3 0   189 0 0   196 2 0   203 2 540
        216 1 0   223 1 0   230 3 0   237 1 540   250 0 0   257 3 0
        264 0 0   271 3 540   284 1 0   291 2 0   298 1 0   305 3 540
        318 0 0   325 2 0   332 1 0   339 1 540   352 0 0   359 3 0
        366 2 0   373 1 540   386 0 0   393 1 0   400 2 0   407 0 0
        """;

    // track game (command 6)

    // maze (command 7)

    // runner (command 8)

    // flight game (command 9)
    static final String FLIGHT = """
        # for every level: speed cap, minimum speed, gravity, ground friction period (frames),
        # first item ahead (10 px), start angle (degrees), start power (%)
        240 10 2 1 40 45 50
        # per level 0..8: goal (50 M), bounce mode, item gap (10 px), gap jitter (%),
        # item thresholds (stop, super boost, up, speed, slow), enemies, enemy gap (10 px),
        # 5 enemy heights (10 px)
        16  1  20 30   2  30 55 80 101  1 67   15 0  0  0  0
        24  1  20 30   3  29 53 77 101  1 100  20 0  0  0  0
        32  1  20 30   4  28 51 74 101  2 89   15 30 0  0  0
        40  2  20 30   5  27 49 71 101  2 111  20 35 0  0  0
        50  2  20 30   6  26 47 68 101  3 104  15 30 45 0  0
        60  2  20 30   7  25 45 65 101  3 125  20 35 50 0  0
        70  2  20 30   8  24 43 62 101  4 117  15 30 45 25 0
        80  2  20 30   9  23 41 59 101  4 133  20 40 55 30 0
        90  2  20 30   10 22 39 56 101  5 125  15 30 45 60 35
        """;

    // football bricks (command 10)

    // arrow typing (command 11)
    // One 16-byte record per level 0..8, and record 9, the last step of record mode (which goes
    // through records 0, 3, 6 and 9): spawn delay in frames (plus up to a third more), -, points per
    // finished unit, min and max arrows in rows 117/195, min and max arrows in row 155, spawns per
    // record-mode step (the speed rises at (n-4)/2 and (n-4)*17/20 finished units), rows (1: 117;
    // 2: and 195; 3: and 155), speed in px/frame, background overlay frame, lives, 4 unused.
    static final String TYPING = """
        36 0 10 2 3 1 2 40 1 2 2 5 0 0 0 0
        36 0 10 2 3 1 2 30 2 2 2 5 0 0 0 0
        40 0 10 2 4 1 2 20 2 2 2 5 0 0 0 0
        46 0 5  3 5 2 3 30 3 2 3 5 0 0 0 0
        46 0 5  3 5 2 3 24 3 2 3 5 0 0 0 0
        54 0 5  3 6 2 3 24 3 2 3 5 0 0 0 0
        42 0 4  3 6 2 4 30 3 3 5 5 0 0 0 0
        46 0 4  4 7 3 4 30 3 3 5 5 0 0 0 0
        42 0 4  4 7 3 4 24 3 3 5 5 0 0 0 0
        36 0 5  5 7 3 5 40 3 4 6 5 0 0 0 0
        """;

    // duel (command 12)
    /*
     * levelData[9]: 13 bytes a level, levels 0..8 (GameLoop.runStage). The opponent's chances in
     * percent a frame: attack and move while the player idles (state[33], [34]), moves ([35],
     * [36]) and strikes ([37], [38]); a normal strike rather than the heavy one ([39]); the
     * right guard against a heavy strike ([60]); a strike out of its guard ([61]). Then the
     * clock in seconds (state[8]), the frames a stamina point takes to come back, the stamina
     * at which a tired side recovers, and the tour's points per hit point left, in tens.
     */
    static final String DUEL = """
        3 2  1 2  1  4  80 10 20   99 3 50 50   # level 1
        3 2  1 2  2  6  78 20 25   99 3 50 55
        4 3  2 2  2  8  75 30 30   99 3 50 60
        4 3  2 3  3 10  72 40 35   90 3 50 65
        5 3  2 3  3 12  70 50 40   80 3 50 70
        5 4  3 3  4 14  68 60 45   75 3 50 75
        6 4  3 4  4 16  65 70 50   70 3 50 80
        7 5  3 4  5 18  62 80 55   65 3 50 85
        8 5  4 4  6 20  60 90 60   60 3 50 90   # level 9
        """;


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
        8	Continue
        9	New Tour
        10	Record Mode
        12	Options
        14	Help
        16	Exit
        17	Easy
        18	Normal
        19	Hard
        20	Start a new tour? Your progress will be lost.
        21	Difficulty
        22	Tour complete!|Well done!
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
        115	Aim with 2 and 8, set the power with 4 and 6, launch with 5.|Fly past the target: some items push you on, others slow you down.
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
