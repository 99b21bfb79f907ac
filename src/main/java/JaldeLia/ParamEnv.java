/*
 * Holds conversion settings as public fields with initial values, which the constructor then sets
 * again. The static fields num_version, titel_type, Processing and search_leng are shared by every
 * instance, while the rest belong to each object.
 */
package JaldeLia;

public class ParamEnv{

    public static String num_version = "v5.45fML";
    public String UE_mail = "user@mail.example";
    public String UName = "Jane Doe";
    public double RatioWedgeStart = 0.5;
    public double RatioWedgeStop = 0.5;

    public int Fingering = 2;
    public int AbrrName = 1;
    public int ChordAbbrev = 4;
    public int PatchForFX3 = 1;
    public int PartialInAccordToChord = 0;
    public int PartialInAccord = 100;

    public int CountElement = 0;
    public int time_computing = 0;
    /**
     * DebugMode and Debug_Mode are separate fields.
     */
    public int DebugMode = 0;
    /**
     * Read as a bit mask: (2 & Debug_Mode) != 0 writes the StructureMelodyTransform snapshots.
     */
    public int Debug_Mode = 0;
    public int JDEBUG = 0;
    public int TempOutPut = 0;
    public int symbol_attribute = 2;
    public int transcription_notes = 0;
    public int print_header = 1;
    public int max_word_length = 20;
    public int abre_staccato = 4;
    public int rm_cress_stop = 1;
    public int multi_rest = 1;
    /**
     * Not allocated here, so it stays null until assigned.
     */
    public int NumMeasureLines [] ;
    public String num_measure_lines = "1";
    public int expression_word = 1;
    public int ornament = 1;
    public int slur_reconst = 3;
    public int slur_inter_measure = 5;
    public static int titel_type = 1;
    public String file_name = "";

    public int MultiPartSelection = 1;
    public int chord_order = 0;
    public int ChordType  = 0;
    public int BeamGroup = 1;
    public int CRMode = 0;
    public int NumBeam = 10;

    public int TypeMelody = 2;
    public int NumMelody = 6;
    public int RmRestMeasure = 0;
    public int fifthPoint = 3;
    public int Uchiwake = 1;
    public int MoveDirectionToRight = 2;
    public int rm_direction = 1;
    public int rm_pedal = 0;
    public int measure_num = 0;
    public int select_part = 0;
    public static final int search_leng = 5;
    public int measure_repeat = 0;
    public int num_measure_repeat = 3;
    public int num_beat_repeat = 2;
    public int harmony = 0;
    public int octave_mark = 1;
    public int num_measure_per_line = 5;
    public int page_width = 31;
    public int page_length = 22;
    public int num_page = 1;
    public int max_tuplet_length = 11;
    public int accident_5th = 1;

    /**
     * Separate from MultiPartSelection above, with its own default.
     */
    public int multipart_selection = 2;
    public int partnumber_selection = 1;
    public int lyric_selection = 1;

    public static boolean Processing = true;
    public int dan = 2;

    /**
     * Most assignments repeat the field initialisers; only BeamGroup (1 to 0), fifthPoint (3 to 0)
     * and num_measure_repeat (3 to 4) get new values.
     */
    public ParamEnv(){
	BeamGroup = 0;
	CRMode = 0;
	NumBeam = 10;
	ChordType = 0;
	NumMelody = 6;
	TypeMelody = 2;
	RmRestMeasure = 0;
	fifthPoint = 0;
	rm_direction = 1;
	measure_num = 0;
	MoveDirectionToRight = 2;
	select_part = 0;
	num_measure_repeat = 4;
	// Processing is static, so constructing any ParamEnv resets the shared flag for all instances.
	Processing = true;
    }
}
