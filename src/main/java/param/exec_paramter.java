package param;

import JaldeLia.ParamEnv;

import java.net.URL;

public class exec_paramter extends ParamEnv {
    public static String base="";
    /**
     * Every path below is built from these roots, which end in a slash so plain concatenation
     * works. Both are the directory named by the system property tenji.rootdir, or the working
     * directory when it is not set.
     */
    public static final String tenji_rootdir = System.getProperty("tenji.rootdir", System.getProperty("user.dir")) + "/";
    public static final String tenji_conf_rootdir = tenji_rootdir;
    public static final String dirpath = tenji_rootdir + "kiroku/";
    public static final String kiroku = tenji_rootdir + "kiroku/kiroku.txt";
    /**
     * The stylesheets are read from the classpath root (WEB-INF/classes in the web application);
     * each is null when its file is not on the classpath.
     */
    public static final String xsltURL = classpathURL("tenzi9n57mp14_lyric.xsl");
    public static final String xsltURL_no_fp = classpathURL("tenzi9n57mp14_no_fp_lyric.xsl");
    public static final String xsltURL_voice110 = classpathURL("tenzi9n57mp26_lyric_voice_dia2.xsl");
    public static final String xsltURL_voice = classpathURL("tenzi9n58mp30_mxml200_nedo.xsl");
    public static final String ServerDBList=tenji_conf_rootdir + "BrailleTranslationEnv.xml";
    public static final String UserList = tenji_conf_rootdir + "UsersOfBrailleMUSE.xml";
    public static final String SmpList = tenji_conf_rootdir + "smp2003-2009-2.xml";
    /**
     * ScoreDBList indexes this by a server's id, and only index 0 exists.
     */
    public static final String[] MusicXML_DB = {  tenji_rootdir +  "MusicXML/"  };
    public static final String DB_URL ="http://203.0.113.89/brailledb/score/";
    public static final String DB_URL_MusicXML_TMP = tenji_rootdir+ "MusicXML_DB/";
    public static final String SMP_URL ="http://smp-mirror.example//kyokudata/";
    public static final String SMP_TMP ="C:\\Documents and Settings\\All Users\\Documents\\SDF2XML\\";
    /**
     * This is per instance, not static, unlike the other settings.
     */
    public final int DebugFlag=2;
    public static boolean nedo = true;

    private static String classpathURL(String name) {
        URL url = exec_paramter.class.getResource("/" + name);
        return url == null ? null : url.toString();
    }
}
