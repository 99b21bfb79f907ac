package param;

import JaldeLia.ParamEnv;

public class exec_paramter extends ParamEnv {
    public static String base="";
    /**
     * Every path below is built from these roots, which end in a backslash so plain concatenation
     * works.
     */
    public static final String tenji_rootdir ="C:\\Documents and Settings\\LabUser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\";
    public static final String tenji_conf_rootdir ="C:\\Documents and Settings\\LabUser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\";
    public static final String dirpath = tenji_rootdir + "kiroku\\";
    public static final String kiroku = tenji_rootdir + "kiroku\\kiroku.txt";
    public static final String xsltURL=tenji_rootdir+"web\\WEB-INF\\classes\\tenzi9n57mp14_lyric.xsl";
    public static final String xsltURL_no_fp=tenji_rootdir+"web\\WEB-INF\\classes\\tenzi9n57mp14_no_fp_lyric.xsl";
    public static final String xsltURL_voice110=tenji_rootdir+"web\\WEB-INF\\classes\\tenzi9n57mp26_lyric_voice_dia2.xsl";
    public static final String xsltURL_voice=tenji_rootdir+"web\\WEB-INF\\classes\\tenzi9n58mp30_mxml200_nedo.xsl";
    public static final String ServerDBList=tenji_conf_rootdir + "BrailleTranslationEnv.xml";
    public static final String UserList = tenji_conf_rootdir + "UsersOfBrailleMUSE.xml";
    public static final String SmpList = tenji_conf_rootdir + "smp2003-2009-2.xml";
    /**
     * ScoreDBList indexes this by a server's id, and only index 0 exists.
     */
    public static final String[] MusicXML_DB = {  tenji_rootdir +  "MusicXML\\"  };
    public static final String DB_URL ="http://203.0.113.89/brailledb/score/";
    public static final String DB_URL_MusicXML_TMP = tenji_rootdir+ "MusicXML_DB\\";
    public static final String SMP_URL ="http://smp-mirror.example//kyokudata/";
    public static final String SMP_TMP ="C:\\Documents and Settings\\All Users\\Documents\\SDF2XML\\";
    /**
     * This is per instance, not static, unlike the other settings.
     */
    public final int DebugFlag=2;
    public static boolean nedo = true;
}
