/*
 * Answers every external entity request, including the DTD, with dummy.xml from the working
 * directory recorded in Main, whatever the public and system ids are.
 */
package galrerix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 外部ＤＴＤを無視するためのクラス
 *
 */
public class MyResolver implements EntityResolver {
    /**
     * InputSource を取得する
     *
     * @param publicId パブリックＩＤ
     * @param systemId システムＩＤ
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        try{
           return new InputSource( new FileInputStream(Main.sCurrentDir + File.separator + "dummy.xml") );
        }catch( FileNotFoundException ex ){
            ex.printStackTrace();
            // Returning null tells the parser to open the entity itself in the usual way.
            return null;
        }
    }
}
