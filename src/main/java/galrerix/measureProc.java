/*
 * Rebuilds DOM elements from an input tree: travers walks each element's children and looks up
 * each name in TransTable, whose entry decides whether the element is skipped, descended into,
 * copied, or rebuilt. makeElement builds each new element from the entry's rules, and
 * appendElement places it by outputProcType. It can go straight under the current output element,
 * inside reused or new wrappers such as <notations><ornaments> or <attributes>, or in a
 * <direction> beside or under it. Every method catches its own exceptions, prints a warning
 * through static fields that travers sets, and sets SystemCode.ExecCode to 1. A helper therefore
 * reports correctly only after travers has run at least once.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the class is used without instances and all callers share the warning
 * fields below.
 */
public class measureProc {

    /**
     * Writer for warning lines. travers overwrites it on every call, and every catch block in the
     * class prints through it. Until travers has run it is null, and a catch block reached before
     * then would itself throw NullPointerException.
     */
    static PrintWriter ppw; // 警告出力
    /**
     * Part label set by travers. It is only concatenated into warning messages, so any string is
     * accepted.
     */
    static String i_part; // 第何パート？
    /**
     * Measure label, set and used the same way as i_part.
     */
    static String i_measure; // 第何小節？
    /**
     * Public and static, so one value is shared across the whole program. Within this class it is
     * read by appendElement2direction when the new element carries no staff attribute.
     */
    public static String note_staff; // staff属性
    
    // --------------------------------------------------------------------
	//  要素を巡回処理する（再帰的を使用している点に注意）
    // --------------------------------------------------------------------
    public static void travers( Node node, Document doc, Element current_element,
                                PrintWriter pw, String part, String measure ) {

        // Each call handles only the direct children of node; deeper content is reached through
        // the recursion in procType 2, 3 and 4. #text and #comment children are skipped, and every
        // other child name is looked up in TransTable, whose procType picks the case below. Output
        // goes under current_element, except where appendElement's routing places a wrapper beside
        // it in its parent.
        Element new_element, accidental_mark;
		NodeList nodes;
		tableContents table_content;

        // 警告を表示するためのもの
        ppw = pw;
        // The writer and labels are stored in static fields so the helpers can report warnings
        // without extra parameters. Recursive calls pass the same values back in, so they stay
        // unchanged through one walk.
        i_part = part;
        i_measure = measure;

		// ---------------------------------------------------------
		//  指定されたノードの子供＝要素を検査
		// ---------------------------------------------------------
        try {

            // 要素のリスト
			nodes = node.getChildNodes();

			// 要素の個数
			int n = nodes.getLength();

            // 要素の出現順にn個分の処理をする
			for ( int i=0; i<n; i++ ) {

                // ---------------------------------------------------------
                //  テキストとコメントは無視
                // ---------------------------------------------------------
			    if ( nodes.item(i).getNodeName().equals("#text") ||
			         nodes.item(i).getNodeName().equals("#comment" ) ) continue;

				// ---------------------------------------------------------
				//  対応表から要素名に対応する処理方法と出力用情報を取得する
				// ---------------------------------------------------------
				table_content = TransTable.getContent( nodes.item(i).getNodeName() );

				// 対応表の処理方法で分岐
                switch ( table_content.procType ) {

					// ---------------------------------------------------------
					// 単に自分を出力する（子供は辿らない）
					// ---------------------------------------------------------
					case 0 :
						// procType 0 builds one element from the table rules and routes it by
						// outputProcType. The input's children are not visited, except that
						// makeElement may take the node's text content, which includes the text of
						// all descendants.
						new_element = makeElement( table_content, nodes.item(i), doc );
						appendElement( table_content, new_element, doc, current_element );

                        break;

					// ---------------------------------------------------------
					//  自分も子供も無視する
					// ---------------------------------------------------------
					case 1 :

						// procType 1 drops the element together with its whole subtree.
						break;

                    // ---------------------------------------------------------
					//  子供を辿る。自分は出力しない
                    // ---------------------------------------------------------
					case 2 :
                        // procType 2 outputs nothing for the element itself. Its children are
                        // processed as if they were direct children of current_element, so they
                        // land in the same output parent.
                        travers(nodes.item(i), doc, current_element, ppw, i_part, i_measure);

						break;

					// ---------------------------------------------------------
					//  何もしない
					// ---------------------------------------------------------
					case 5 :

						// procType 5 behaves exactly like procType 1: the element and its subtree
						// produce nothing.
						break;

					// procType 3 handles the input's melody elements. melodyProc may first append
					// a <backup> to current_element, and only then are the melody's children
					// processed, so the backup comes before that melody's output in document
					// order.
					case 3 :
					    // ---------------------------------------------------------
					    //  SIDMのmelodyタグの場合は、backupタグと処理する
					    // ---------------------------------------------------------
					    melodyProc( nodes.item(i), doc, current_element );
					
                        // The melody element itself is not output, so its children are written to
                        // the same current_element.
                        travers(nodes.item(i), doc, current_element, ppw, i_part, i_measure);

						break;

					// --------------------------------------------------------------
					//  自分を出力した後、その子供を辿る
					// --------------------------------------------------------------
					case 4 :
						// procType 4 builds and routes the element, then recurses with new_element
						// as the parent.
						new_element = makeElement( table_content, nodes.item(i), doc );
						appendElement( table_content, new_element, doc, current_element );

                        // Children nest inside new_element wherever appendElement put it, even
                        // when that is inside a wrapper such as <notations>.
                        travers(nodes.item(i), doc, new_element, ppw, i_part, i_measure);
                        
						break;

					// --------------------------------------------------------------
					//  自分をSIDM属性を除いてコピーして出力する
					// --------------------------------------------------------------
					case 6 :
                        // procType 6 copies the input node through functions.copyWithoutSIDMattr
                        // instead of the table's value rules.
                        new_element = (Element) functions.copyWithoutSIDMattr( nodes.item(i), doc, ppw, i_part, i_measure );
                        // Unlike procType 99, the copy is routed by outputProcType like a built
                        // element.
                        appendElement( table_content, new_element, doc, current_element );

                        break;

					// ---------------------------------------------------------
					// 特殊ケースその１：
					// 自分を出力し、naturalのaccidental-markを<notations><ornaments>の下に追加
					// ---------------------------------------------------------
					case 7 :
						// procTypes 7 to 10 output the element as in case 0 and then add
						// accidental marks. The marks always go under current_element's
						// <notations><ornaments>, whatever outputProcType chose for the element
						// itself.
						new_element = makeElement( table_content, nodes.item(i), doc );
						appendElement( table_content, new_element, doc, current_element );

						// procType 7 adds a natural mark.
						accidental_mark = makeAccidentalMark( "natural", doc );
                        // appendElement2 reuses the first <notations> and its first <ornaments>
                        // below current_element, so several marks on one element share one
                        // <ornaments>.
                        appendElement2( current_element, "notations", "ornaments", accidental_mark, doc );
                        
						break;

                    // ---------------------------------------------------------
					// 特殊ケースその２
                    // ---------------------------------------------------------
					case 8 :
						new_element = makeElement( table_content, nodes.item(i), doc );
						appendElement( table_content, new_element, doc, current_element );

						// procType 8 adds a flat mark in the same way.
						accidental_mark = makeAccidentalMark( "flat", doc );
                        appendElement2( current_element, "notations", "ornaments", accidental_mark, doc );
                        
						break;

					// ---------------------------------------------------------
					// 特殊ケースその３
                    // ---------------------------------------------------------
					case 9 :
						new_element = makeElement( table_content, nodes.item(i), doc );
						appendElement( table_content, new_element, doc, current_element );

						// procType 9 adds a sharp mark.
						accidental_mark = makeAccidentalMark( "sharp", doc );
                        appendElement2( current_element, "notations", "ornaments", accidental_mark, doc );
                        
						break;

					// ---------------------------------------------------------
					//  特殊ケースその４
                    // ---------------------------------------------------------
					case 10 :
						new_element = makeElement( table_content, nodes.item(i), doc );
						appendElement( table_content, new_element, doc, current_element );

						// procType 10 adds two marks. The sharp goes first, and the flat's call
						// finds the <notations><ornaments> the sharp just used, so both end up in
						// one <ornaments> in the order sharp, flat.
						accidental_mark = makeAccidentalMark( "sharp", doc );
                        appendElement2( current_element, "notations", "ornaments", accidental_mark, doc );

                        accidental_mark = makeAccidentalMark( "flat", doc );
                        appendElement2( current_element, "notations", "ornaments", accidental_mark, doc );

						break;

					// ---------------------------------------------------------
                    //  カスタムモード（楽譜情報の付加）の場合
					// ---------------------------------------------------------
                    case 99 :
                        // procType 99 also copies with copyWithoutSIDMattr but bypasses
                        // outputProcType routing. A non-null copy is appended directly under
                        // current_element, and a null copy is dropped.
                        new_element = (Element) functions.copyWithoutSIDMattr( nodes.item(i), doc, ppw, i_part, i_measure );
                        if ( new_element == null ) break;
						current_element.appendChild( new_element );
                            
                        break;

					// ---------------------------------------------------------
					//  どの処理方法にも該当しない場合
					// ---------------------------------------------------------
					default :
						// Any procType without a case leaves an XML comment naming the input
						// element in place of output. For example, an element named foo yields
						// <!--foo is Under Construction!!--> under current_element.
						Comment cmt = doc.createComment( nodes.item(i).getNodeName() + " is Under Construction!!" );
						current_element.appendChild( cmt );

						break;

				}

			}

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[114-1]" );
            // The try encloses the whole loop, so an exception at one child ends processing of its
            // remaining siblings at this level. For example, if TransTable.getContent returns
            // null, reading procType throws. An exception inside a recursive call is caught by
            // that call, so the outer loop continues with the next sibling.
            SystemCode.ExecCode = 1;
        }
    }

    // --------------------------------------------------------------------
	//  インデックス付きの要素を挿入する位置と追加する要素に応じた下記メソッドを呼ぶ
    // --------------------------------------------------------------------
    public static void appendElement( tableContents table_content,
                                      Element          new_element,
                                      Document         doc,
                                      Element          current_element ) {

        // Routes an element built by travers according to the table's outputProcType. Case 0
        // appends directly, cases 1 to 10 go through the appendElement helpers, and cases 11 to 14
        // build a <direction><direction-type> wrapper placed in current_element's parent or under
        // it. A value outside 0 to 14 matches no case, and the element is discarded without a
        // warning.
        try {

            switch ( table_content.outputProcType ) {

                // ---------------------------------------------------------
                //  現要素の下に追加する
                // ---------------------------------------------------------
                case 0 :
                    // No wrapper: the element becomes the last child of current_element.
                    current_element.appendChild( new_element );

                    break;

                // ---------------------------------------------------------
                //  <notations>に追加する
                // ---------------------------------------------------------
                case 1 :
                    // The first <notations> at any depth below current_element is reused; one is
                    // created only when none exists.
                    appendElement1( current_element, "notations", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <notations><dynamics>に追加する
                // ---------------------------------------------------------
                case 2 :            
                    // Both levels are reused when present, so several dynamics on one element
                    // share one <notations><dynamics>.
                    appendElement2( current_element, "notations", "dynamics", new_element, doc );
                    
                    break;

                // ---------------------------------------------------------
                //  <notations><dynamics><other-dynamics>に追加する
                // ---------------------------------------------------------
                case 3 :
                    // appendElement3 reuses existing wrappers level by level and creates only the
                    // missing ones.
                    appendElement3( current_element, "notations", "dynamics", "other-dynamics", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <notations><technical>に追加する
                // ---------------------------------------------------------
                case 4 :
                    // Cases 4 to 6 differ from case 2 only in the second-level wrapper name.
                    appendElement2( current_element, "notations", "technical", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <notations><ornaments>に追加する
                // ---------------------------------------------------------
                case 5 :
                    appendElement2( current_element, "notations", "ornaments", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <notations><articulations>に追加する
                // ---------------------------------------------------------
                case 6 :            
                    appendElement2( current_element, "notations", "articulations", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <attributes>に追加する
                // ---------------------------------------------------------
                case 7 :            
                    // Case 7 uses appendElement1x, which merges only consecutive entries into one
                    // <attributes>. The notations cases, by contrast, reuse the first match
                    // wherever it is.
                    appendElement1x( current_element, "attributes", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <attributes><key>に追加する
                // ---------------------------------------------------------
                case 8 :
                    // appendElement2 searches for <attributes> anywhere below current_element,
                    // unlike case 7, which looks only at the last child. A key part can therefore
                    // join an <attributes> that case 7 would not reuse.
                    appendElement2( current_element, "attributes", "key", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <attributes><time>に追加する
                // ---------------------------------------------------------
                case 9 :
                    appendElement2( current_element, "attributes", "time", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  <attributes><clef>に追加する
                // ---------------------------------------------------------
                case 10 :
                    appendElement2( current_element, "attributes", "clef", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  現要素の１つ前に<direction><direction-type>に追加する
                // ---------------------------------------------------------
                case 11 :            
                    // Case 11 places the new <direction> immediately before current_element in its
                    // parent. current_element must have a parent, or the helper prints warning
                    // [116] and adds nothing.
                    appendPrevious2( current_element, "direction", "direction-type", new_element, doc );

                    break;

                // ---------------------------------------------------------
                //  現要素の次に<direction><direction-type>を追加する
                // ---------------------------------------------------------
                case 12 :
                    // Case 12 appends the <direction> at the end of current_element's parent. That
                    // is right after current_element only while current_element is the parent's
                    // last child.
                    appendNext2( current_element, "direction", "direction-type", new_element, doc );
                    
                    break;

                // ---------------------------------------------------------
                //  現要素の下に<direction><direction-type>を追加する
                // ---------------------------------------------------------
                case 13 :
                    // Case 13 puts the <direction> inside current_element instead of beside it.
                    appendElement2direction( current_element, "direction", "direction-type", new_element, doc );
                    
                    break;

                // ---------------------------------------------------------
                //  現要素の次に<direction><direction-type>を<offset>付きで追加する
                // ---------------------------------------------------------
                case 14 :
                    // Case 14 works like case 12 and also adds an <offset> derived from
                    // current_element's first <duration>.
                    appendNext2WithOffset( current_element, "direction", "direction-type", new_element, doc );
                    
                    break;
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[114-2]" );
            // The helpers catch their own exceptions, so this catch is reached only by failures in
            // the switch itself, such as a null table_content.
            SystemCode.ExecCode = 1;
        }
    }    

    // --------------------------------------------------------------------
	//  現要素の１つ前に要素１つ分を挿入する
    //  【例】<tag_name> ... </tag_name>
    //  【注】 current_elementの直前に<tag_name>を挿入します
    // --------------------------------------------------------------------
    public static void appendPrevious1( Element current_element,
                                        String  tag_name,
                                        Element new_element,
                                        Document doc ) {

        // Wraps new_element in one new tag_name element and inserts it as the sibling directly
        // before current_element. With no parent, getParentNode returns null, the insert throws,
        // and only warning [115] is printed.
        try {
            Element new_tag;

            new_tag = doc.createElement( tag_name );
            new_tag.appendChild( new_element );
            current_element.getParentNode().insertBefore( new_tag, current_element );
        
        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[115]" );
            SystemCode.ExecCode = 1;
        }
    }

    // --------------------------------------------------------------------
	//  現要素の１つ前に要素２つ分を挿入する
    //  【例】<tag_name1><tag_name2> ... </tag_name2></tag_name1>
    // --------------------------------------------------------------------
    public static void appendPrevious2( Element current_element,
                                        String  tag_name1,
                                        String  tag_name2,
                                        Element new_element,
                                        Document doc ) {

        // Builds <tag_name1><tag_name2>new_element</tag_name2></tag_name1> and inserts it just
        // before current_element in its parent. When tag_name1 ends with direction, staff and
        // placement information is moved onto the outer wrapper before the insert.
        try {
            // --------------------------------------------------------------
            //  新しい要素と属性を作成する
            // --------------------------------------------------------------
            Element new_tag1, new_tag2, new_tag3 ;
            String staff, placement;

            new_tag1 = doc.createElement( tag_name1 );
            new_tag2 = doc.createElement( tag_name2 );
            new_tag2.appendChild( new_element );
            new_tag1.appendChild( new_tag2 );
            
            // --------------------------------------------------------------
            //  <staff>属性、<placement>属性をコピーする
            // --------------------------------------------------------------
            if ( tag_name1.endsWith( "direction" ) ) {

                // A staff attribute on new_element takes precedence. Only when it is absent, which
                // getAttribute reports as an empty string, is the text of the first <staff> below
                // current_element used. For example, no attribute and a current_element holding
                // <staff>2</staff> gives the wrapper a <staff>2</staff> child.
                staff = new_element.getAttribute( "staff" );
                if ( staff.equals( "" ) ) {
                    NodeList staff_list = current_element.getElementsByTagName( "staff" );
                    if ( staff_list.getLength() > 0 ) staff = staff_list.item(0).getTextContent();
                } else {
                    // staff属性がある場合は、自分のstaff属性は削除
                    new_element.removeAttribute( "staff" );
                }
                // <staff>タグの追加    
                if ( ! staff.equals( "" ) ) {
                    // The <staff> child is appended after <direction-type>, matching the MusicXML
                    // order inside <direction>. With no staff from either source, none is written.
                    new_tag3 = doc.createElement( "staff" );
                    new_tag3.setTextContent( staff );
                    new_tag1.appendChild( new_tag3 );
                }

                // placement属性
                placement = "";
                // A non-empty placement attribute is moved: it is set on the outer wrapper, then
                // removed from new_element.
                placement = new_element.getAttribute( "placement" );
                if ( placement != "" ) {
                    // 親に移動
                    new_tag1.setAttribute( "placement", placement );
                    // 自分の属性は削除
                    new_element.removeAttribute( "placement" );
                }
            }
            
            // --------------------------------------------------------------
            //  現要素の１つ前に Element挿入
            // --------------------------------------------------------------
            current_element.getParentNode().insertBefore( new_tag1, current_element );
        
        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[116]" );
            SystemCode.ExecCode = 1;
        }
    }
    
    // --------------------------------------------------------------------
	//  現要素の次に要素１つ分を挿入する
    //  【例】<tag_name> ... </tag_name>
    //  【注】 current_elementの親の末尾に<tag_name>を追加します
    // --------------------------------------------------------------------
    public static void appendNext1( Element current_element,
                                    String  tag_name,
                                    Element new_element,
                                    Document doc ) {

        // Same wrapping as appendPrevious1, but the wrapper goes to the end of current_element's
        // parent. Any siblings already after current_element therefore stay before the new
        // wrapper.
        try {
            Element new_tag;

            new_tag = doc.createElement( tag_name );
            new_tag.appendChild( new_element );
            current_element.getParentNode().appendChild( new_tag );

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[117]" );
            SystemCode.ExecCode = 1;
        }
    }

    // --------------------------------------------------------------------
    //  現要素の次に要素２つ分を挿入する
    //  【例】<tag_name1><tag_name2> ... </tag_name2></tag_name1>
    // --------------------------------------------------------------------
    public static void appendNext2( Element current_element,
                                    String  tag_name1,
                                    String  tag_name2,
                                    Element new_element,
                                    Document doc ) {
        // Same construction and staff and placement moves as appendPrevious2. The only difference
        // is that the finished wrapper is appended as the last child of current_element's parent
        // instead of inserted before current_element.
        try {
            // --------------------------------------------------------------
            //  新しい要素と属性を作成する
            // --------------------------------------------------------------
            Element new_tag1, new_tag2, new_tag3 ;
            String staff, placement;

            new_tag1 = doc.createElement( tag_name1 );
            new_tag2 = doc.createElement( tag_name2 );
            new_tag2.appendChild( new_element );
            new_tag1.appendChild( new_tag2 );
            
            // --------------------------------------------------------------
            //  <staff>属性、<placement>属性をコピーする
            // --------------------------------------------------------------
            if ( tag_name1.endsWith( "direction" ) ) {

                // getElementsByTagName searches all descendants, not just direct children. A
                // <staff> nested deeper in current_element also counts, and the first in document
                // order is used.
                staff = new_element.getAttribute( "staff" );
                if ( staff.equals( "" ) ) {
                    NodeList staff_list = current_element.getElementsByTagName( "staff" );
                    if ( staff_list.getLength() > 0 ) staff = staff_list.item(0).getTextContent();
                } else {
                    // staff属性がある場合は、自分のstaff属性は削除
                    new_element.removeAttribute( "staff" );
                }
                // <staff>タグの追加    
                if ( ! staff.equals( "" ) ) {
                    new_tag3 = doc.createElement( "staff" );
                    new_tag3.setTextContent( staff );
                    new_tag1.appendChild( new_tag3 );
                }

                // placement属性
                placement = "";
                placement = new_element.getAttribute( "placement" );
                if ( placement != "" ) {
                    // 親に移動
                    new_tag1.setAttribute( "placement", placement );
                    // 自分の属性は削除
                    new_element.removeAttribute( "placement" );
                }

            }

            // The wrapper is fully built before this append, so an exception earlier in the method
            // leaves the parent unchanged.
            current_element.getParentNode().appendChild( new_tag1 );
        
        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[118]" );
            SystemCode.ExecCode = 1;
        }
    }

    // --------------------------------------------------------------------
    //  現要素の次に要素２つ分を挿入する
    //  【例】<tag_name1><tag_name2> ... </tag_name2></tag_name1>
    //  オフセット(<offset>・・・</offset>)を合わせて追加する
    // --------------------------------------------------------------------
    public static void appendNext2WithOffset( Element current_element,
                                              String  tag_name1,
                                              String  tag_name2,
                                              Element new_element,
                                              Document doc ) {
        // Builds the same <direction> wrapper as appendNext2. When current_element has a
        // <duration> descendant, it also adds an <offset> child ahead of the <staff> child, as
        // MusicXML orders them.
        try {
            // --------------------------------------------------------------
            //  新しい要素と属性を作成する
            // --------------------------------------------------------------
            Element new_tag1, new_tag2, new_tag3, offset_tag ;
            String staff, placement;

            new_tag1 = doc.createElement( tag_name1 );
            new_tag2 = doc.createElement( tag_name2 );
            new_tag2.appendChild( new_element );
            new_tag1.appendChild( new_tag2 );
            
            // --------------------------------------------------------------
            //  <offset>タグを追加する
            // --------------------------------------------------------------
            if ( tag_name1.endsWith( "direction" ) ) {
                // The first <duration> in document order below current_element supplies the
                // length. Without one, no offset is written.
                NodeList duration_list = current_element.getElementsByTagName( "duration" );
                if ( duration_list.getLength() > 0 ) {
                    // The result works out to min(5, duration / 2) - duration with integer
                    // division, written only when duration is at least 2. For example, duration 4
                    // gives 2 - 4 = -2, duration 20 gives 5 - 20 = -15, and duration 1 gives
                    // duration_2 = 0, so no offset is written.
                    int offset = 5;
                    // A non-numeric duration throws NumberFormatException. The whole wrapper is
                    // then dropped and warning [119] is printed.
                    int duration = Integer.parseInt( duration_list.item(0).getTextContent() );
                    int duration_2 = duration / 2;
                    if ( duration_2 >= 1 ) {
                        // Once duration is 2 or more, the written value is at most -1. The first
                        // branch needs duration_2 above 5, so duration is at least 12, and the
                        // second subtracts more than half of duration.
                        if ( offset < duration_2 ) offset = offset - duration; else  offset = duration_2 - duration; 
                        offset_tag = doc.createElement( "offset" );
                        offset_tag.setTextContent( Integer.toString(offset) );                        
                        new_tag1.appendChild( offset_tag );
                    }
                }
            }

            // --------------------------------------------------------------
            //  <staff>タグ、<placement>属性をコピーする
            // --------------------------------------------------------------
            if ( tag_name1.endsWith( "direction" ) ) {

                // Staff handling runs after the offset block, which keeps <offset> ahead of
                // <staff> among the wrapper's children.
                staff = new_element.getAttribute( "staff" );
                if ( staff.equals( "" ) ) {
                    NodeList staff_list = current_element.getElementsByTagName( "staff" );
                    if ( staff_list.getLength() > 0 ) staff = staff_list.item(0).getTextContent();
                } else {
                    // staff属性がある場合は、自分のstaff属性は削除
                    new_element.removeAttribute( "staff" );
                }
                // <staff>タグの追加    
                if ( ! staff.equals( "" ) ) {
                    new_tag3 = doc.createElement( "staff" );
                    new_tag3.setTextContent( staff );
                    new_tag1.appendChild( new_tag3 );
                }

                // placement属性
                placement = "";
                placement = new_element.getAttribute( "placement" );
                if ( placement != "" ) {
                    // 親に移動
                    new_tag1.setAttribute( "placement", placement );
                    // 自分の属性は削除
                    new_element.removeAttribute( "placement" );
                }

            }

            current_element.getParentNode().appendChild( new_tag1 );
        
        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[119]" );
            SystemCode.ExecCode = 1;
        }
    }


    // --------------------------------------------------------------------
	//  要素＋その塊を挿入する
    //  【例】<tag_name> new_element </tag_name>
    //  【注】 <tag_name>タグが既に存在するときは、最初のものの下に追加する
    // --------------------------------------------------------------------
    public static void appendElement1( Element current_element,
                                       String  tag_name,
                                       Element new_element,
                                       Document doc ) {                   

        // Reuses the first tag_name element found at any depth below current_element and appends
        // new_element as its last child. Only when none exists is a new wrapper created as
        // current_element's last child. For example, two calls for <notations> on one element
        // yield a single <notations> holding both.
        try {
            NodeList nodes = current_element.getElementsByTagName( tag_name );
        
            //  数が 0 の時は新しく作成する
            if ( nodes.getLength() == 0 ) {
                Element new_tag;
                //  新しい要素の作成
                new_tag = doc.createElement( tag_name );
                new_tag.appendChild( new_element );
                current_element.appendChild( new_tag );

            } else {
                // 既存の要素の下に追加
                nodes.item( 0 ).appendChild( new_element );
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[120]" );
            SystemCode.ExecCode = 1;
        }
    }

    // --------------------------------------------------------------------
	//  要素＋その塊を挿入する（複数回）
    //  【例】<tag_name> new_element </tag_name>
    //  【注】 <current_element>の最後の子が<tag_name>ならその下に追加する
    // --------------------------------------------------------------------
    public static void appendElement1x( Element current_element,
                                        String  tag_name,
                                        Element new_element,
                                        Document doc ) {                   

        // Looks only at current_element's last child. If it is a tag_name element, new_element
        // joins it; otherwise a new wrapper is appended, including when the last child is text or
        // current_element has no children. For example, entries A and B added back to back share
        // one <attributes>, but A, then some other child, then B gives two.
        try {
            // ---------------------------------------------------------
            //  現状最後のタグtag_nameを取得
            // ---------------------------------------------------------
            if ( current_element.getLastChild() != null ) {
            // ---------------------------------------------------------
            //  最後のタグがtag_nameの場合は，そのタグ下に挿入する
            // ---------------------------------------------------------
                if ( current_element.getLastChild().getNodeName().equals( tag_name ) ) {
                    current_element.getLastChild().appendChild( new_element );
                } else {
                    // 上記以外
                    // --------------------------------------------------------------
                    //  要素＋その塊を挿入する
                    // --------------------------------------------------------------
                    Element new_tag;
                    //  新しい要素の作成
                    new_tag = doc.createElement( tag_name );        // <attributes>
                    new_tag.appendChild( new_element );
                    current_element.appendChild( new_tag );
                }
            } else {
                    // --------------------------------------------------------------
                    //  要素＋その塊を挿入する
                    // --------------------------------------------------------------
                    Element new_tag;
                    //  新しい要素の作成
                    new_tag = doc.createElement( tag_name );        // <attributes>
                    new_tag.appendChild( new_element );
                    current_element.appendChild( new_tag );
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[121]" );
            SystemCode.ExecCode = 1;
        }
    }
    
	// --------------------------------------------------------------------
    // 要素＋その塊を挿入する
    //  【例】<tag_name1><tag_name2> new_element </tag_name2></tag_name1>
    //  【注】 <tag_name1>タグが既に存在するときは、その下に追加する
    // --------------------------------------------------------------------
    public static void appendElement2( Element current_element,
                                       String  tag_name1,
                                       String  tag_name2,
                                       Element new_element,
                                       Document doc ) {                   
        // Looks up the first tag_name1 at any depth below current_element. If none exists, the
        // whole two-level chain is built and appended; otherwise appendElement1 reuses the first
        // tag_name2 inside it or creates one.
        try {
            NodeList nodes = current_element.getElementsByTagName( tag_name1 );
        
            //  数が 0 の時は新しく作成する
            if ( nodes.getLength() == 0 ) {
                //  新しい要素の作成
                Element element1, element2;
                element1 = doc.createElement( tag_name1 );  // <notations> など
                element2 = doc.createElement( tag_name2 );  // <dynamics> など
                element2.appendChild( new_element );
                element1.appendChild( element2 );
                current_element.appendChild( element1 );
                   
            } else {
                // A failure inside appendElement1 is caught and reported there as [120], not as
                // [122].
                Element element1 = (Element) nodes.item( 0 );
                // tag_name2 がすでに存在する場合は、その下に追加
                appendElement1( element1, tag_name2, new_element, doc );
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[122]" );
            SystemCode.ExecCode = 1;
        }
    }

    // --------------------------------------------------------------------
    //  要素２つ分（<direction><direction-type>など）を現要素の下に挿入する
    //  【注】 staff属性があれば<staff>タグに移す
    // --------------------------------------------------------------------
    public static void appendElement2direction( Element current_element,
                                                String  tag_name1,
                                                String  tag_name2,
                                                Element new_element,
                                                Document doc ) {                   
        // Always creates a fresh <direction><direction-type> and appends it as the last child of
        // current_element, never reusing an existing one.
        try {
            current_element.getElementsByTagName( tag_name1 );
        
            // staff 属性値の取得
            String staff = new_element.getAttribute( "staff" );

            // ---------------------------------------------------------
            //  新しいタグの作成
            // ---------------------------------------------------------
            Element element1, element2;
            element1 = doc.createElement( tag_name1 );  // <direction>
            element2 = doc.createElement( tag_name2 );  // <direction-type>など
            element2.appendChild( new_element );
            element1.appendChild( element2 );

            // staff属性値の処理
            if ( staff.equals("") ) {
                staff = measureProc.note_staff;
            } else {
                // staff属性を削除
                new_element.removeAttribute( "staff" );
                
                // Only an explicit staff attribute produces a <staff> child. The attribute is
                // moved off new_element, and the <staff> child is appended after <direction-type>.
                Element element3;
                element3 = doc.createElement( "staff" );
                element3.setTextContent( staff );
                element1.appendChild( element3 );
            }

            // The wrapper joins the tree before placement is handled. DOM nodes are live, so the
            // attribute set afterwards still appears in the output.
            current_element.appendChild( element1 );
            
            // placement属性をコピーする
            if ( tag_name1.endsWith( "direction" ) ) {
                
                String placement = "";
                placement = new_element.getAttribute( "placement" );
                if ( placement != "" ) {
                    // 親に属性をコピー
                    element1.setAttribute( "placement", placement );
                    
                    // 自分のplacement属性は削除
                    new_element.removeAttribute( "placement" );
                }
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[123]" );
            SystemCode.ExecCode = 1;
        }
    }

	// --------------------------------------------------------------------
    // 要素塊を挿入する
    //  【例】<tag_name1><tag_name2><tag_name3> new_element </tag_name3></tag_name2></tag_name1>
    //  【注】 <tag_name1>タグが既に存在するときは、その下に追加する
    // --------------------------------------------------------------------
    public static void appendElement3( Element current_element,
                                       String  tag_name1,
                                       String  tag_name2,
                                       String  tag_name3,
                                       Element new_element,
                                       Document doc ) {                   

        // Same pattern one level deeper. A missing tag_name1 means the full three-level chain is
        // built; otherwise appendElement2 reuses or creates tag_name2 and tag_name3 inside the
        // first tag_name1. For example, with <notations> present but no <dynamics>, a new
        // <dynamics><other-dynamics> pair is added inside that <notations>.
        try {

            NodeList nodes = current_element.getElementsByTagName( tag_name1 );
        
            //  数が 0 の時は新しく作成する
            if ( nodes.getLength() == 0 ) {
                //  新しい要素の作成
                Element element1, element2, element3;
                element1 = doc.createElement( tag_name1 );  // <notations> など
                element2 = doc.createElement( tag_name2 );  // <dynamics> など
                element3 = doc.createElement( tag_name3 );  // <other-dynamics> など
                element3.appendChild( new_element );
                element2.appendChild( element3 );
                element1.appendChild( element2 );
                current_element.appendChild( element1 );
                   
            } else {
                Element element1 = (Element) nodes.item( 0 );
                // tag_name2 がすでに存在する場合は、その下に追加
                appendElement2( element1, tag_name2, tag_name3, new_element, doc );
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[124]" );
            SystemCode.ExecCode = 1;
        }
    }
    
    // -------------------------------------------------------------------
    //  ノードをそのものをコピーして作成する（子供を含む）
    //  ただし、インデックス付きの要素を挿入する位置に応じた
    //  appendElement○の使い方を間違え無い場合のみ使用可能
    // -------------------------------------------------------------------
    public static Element makeElementDeep(  tableContents table_content,
                                            Node         node,
                                            Document     doc ) {

        Element el = null;
        Element el2;

        // Builds the element with makeElement. When the table's valueType is 2, it repeats the
        // lookup and build for every child node and appends the results, so the subtree is
        // translated by table rules. Unlike travers, this loop does not skip #text or #comment
        // children; they are looked up in TransTable too. An exception stops the loop at the
        // failing child.
        try {
            // -------------------------------------------
            // ノードをコピーして作成する（子供は含まない）
            // -------------------------------------------

            el = makeElement( table_content, node, doc );

            // -------------------------------------------
            // valueTypeで子供を扱うかどうかが管理されている
            // -------------------------------------------

            if ( table_content.valueType == 2 ) { // 子供を扱う場合

                NodeList nodes = node.getChildNodes();
                int n = nodes.getLength();
                for ( int i=0; i<n; i++ ) {
                    // Each child gets its own table entry, so that entry's valueType decides in
                    // turn whether to go deeper.
                    tableContents table_content2 = TransTable.getContent( nodes.item(i).getNodeName() );
                    el2 = makeElementDeep( table_content2, nodes.item(i), doc );
                    el.appendChild( el2 );
                }
            }
            
        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[125]" );
            SystemCode.ExecCode = 1;
        }
        
        // el may hold only the children built before an exception, or be null when makeElement
        // returned null.
        return el;
        
    }

    // --------------------------------------------------------------------
	//  対応表の変換情報に基づいて新しい要素を作成する
    // --------------------------------------------------------------------
    public static Element makeElement( tableContents table_content,
                                       Node          node,
                                       Document      doc ) {

        // Fills the new element in a fixed order: copy the input's attributes, read up to three
        // named input attributes, compute the text value, set the table's output attributes, then
        // set the text. Output attributes come after the copy, so a table attribute with the same
        // name replaces the copied one. On any exception, warning [126] is printed and null is
        // returned.
        try {
            Element         el;
            NamedNodeMap    attributes;
            // There are only three slots. An nAttributes above 3 throws
            // ArrayIndexOutOfBoundsException in the read loop, and the method returns null.
            String          attrName[]  = new String[3];
            String          attrValue[] = new String[3];
    
            // A slot stays null when the table names an input attribute the node lacks.
            attrValue[0] = attrValue[1] = attrValue[2] = null;
            String outputValue = null;
    
            // -------------------------------------------
            //  新規要素の作成
            // -------------------------------------------
            el = doc.createElement( table_content.nodeNameOut );
                    
            // -------------------------------------------
            //  入力側のmusicXML属性を新しい属性とする
            // -------------------------------------------
            if ( table_content.nAttributesOut >= 0 ) { // 負の場合はコピーしない

                // Skipped only when nAttributesOut is negative; zero still copies.
                functions.copyMusicXmlAttr( node, el, ppw, i_part, i_measure );

            }

            // -------------------------------------------
            //  対応表等で指定されている入力属性の値を取得する
            // -------------------------------------------
            if ( table_content.nAttributes > 0 ) {

                attributes = node.getAttributes();

                // Slot i holds the value of the table's attrName[i], so position matters. Output
                // type 1 reads slot 0, type 2 reads slot 1, and type 3 reads slot 2.
                for ( int i=0; i<table_content.nAttributes; i++ ) {

                    Node attr_i = attributes.getNamedItem( table_content.attrName[i] );

                    if ( attr_i != null ) attrValue[i] = attr_i.getNodeValue();
                                
                }

            }

            // -------------------------------------------
            //  対応表とルールに従って要素の値を作成する
            // -------------------------------------------
            // valueTypeに従ってタグ値から入力値を作成（-1の場合は先頭に"-"を付ける）
            String inputValue;
            // valueType 1 takes the node's text content, which concatenates all descendant text.
            // valueType -1 prefixes a minus sign, so text 3 becomes -3. Any other valueType,
            // including 2, gives no input value.
            if ( table_content.valueType == 1 ) {
                inputValue = node.getTextContent();
            } else if ( table_content.valueType == -1 ) {
                inputValue = "-" + node.getTextContent();
            } else {
                inputValue = null;
            }
        
            // 出力値を作成
            switch ( table_content.valueTypeOut ) {
                // A valueTypeOut outside 0 to 3 leaves outputValue null, so no text is set.
                case 0 : // valueTypeOutが0　->　valueなし
                            outputValue = null;
                            break;
    
                case 1 : // valueTypeOutが1　->　入力読み取り値あり
                            outputValue = inputValue;
                            break;
                            
                case 2 : // valueTypeOutが2　->　対応表の定数値あり
                            // The table's constant is used and the input's text is ignored.
                            outputValue = table_content.valueOut;
                            break;
                
                case 3 : // valueTypeOutが3　->　入力属性値あり
                            // Uses slot 0, the value of the table's first named input attribute.
                            // It is null when the node lacks that attribute.
                            outputValue = attrValue[0];
                            break;
            }
    
            // -------------------------------------------
            // 属性の値の出力を作成（複数の属性あり）
            // -------------------------------------------
            if ( table_content.nAttributesOut > 0 ) {
    
                // 新しい属性の値の定義
                for ( int i=0; i<table_content.nAttributesOut; i++ ) {
    
                    String outputAttribute;
    
                    // Each output attribute picks its source by attrTypeOut[i]. For example,
                    // attrTypeOut {0, 2} with slots {null, up, null} sets the first attribute to
                    // the table's constant and the second to up.
                    switch ( table_content.attrTypeOut[i] ) {
    
                        case 0 : // 対応表値
                                outputAttribute = table_content.attrValueOut[i];
                                break;
    
                        case 1 : // 入力属性１
                        case 2 : // 入力属性２
                        case 3 : // 入力属性３
                                // Subtracting 1 maps types 1 to 3 onto slots 0 to 2.
                                outputAttribute = attrValue[ table_content.attrTypeOut[i] - 1 ];
                                break;
    
                        case 4 : // 入力の値
                                outputAttribute = inputValue;
                                break;
    
                        default :
                                outputAttribute = null;
    
                    }
    
                    // A null source skips the attribute instead of writing an empty one. An absent
                    // input attribute therefore produces no output attribute.
                    if ( outputAttribute != null ) 
                        el.setAttribute( table_content.attrNameOut[i], outputAttribute );
    
                }
    
            }
    
            // -------------------------------------------
            // 要素値をセットする
            // -------------------------------------------
            if ( outputValue != null ) el.setTextContent( outputValue );

            return el;

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[126]" );
            SystemCode.ExecCode = 1;
        }
    
        // Reached only after an exception, so callers receive null.
        return null;
    }
    
	// --------------------------------------------------------------------
    //  臨時記号の<accidental-mark>を作成する
    // --------------------------------------------------------------------
    public static Element makeAccidentalMark( String name,
                                              Document doc ) {
                                            
        // Returns <accidental-mark placement="above"> holding the given name as text; travers
        // passes natural, flat or sharp. Returns null if creation throws.
        try {
            Element accidental_mark = doc.createElement("accidental-mark");
            accidental_mark.setAttribute( "placement", "above" );
            accidental_mark.setTextContent( name );
        
            return accidental_mark;
            
        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[127]" );
            SystemCode.ExecCode = 1;
        }
        
        return null;
    }
    
    // --------------------------------------------------------------------
	//  melodyが最初かどうかをチェックする
    //
    //  下記の条件を満たしたら false とする
    //  
    //  1. 自分の前に<melody>のタグ要素があったら false とする
    //  2. 自分の父母要素が staff="1" 属性でなかったら false とする
    //
    // --------------------------------------------------------------------
    static boolean checkFirstMelody( Node melody ) {

        // Starts as true and is set to false by either rule. The staff rule is checked only while
        // the result is still true, so a melody with an earlier melody sibling returns false
        // without reading the parent.
        boolean result = true;

		try {

            // ---------------------------------------------------------
            //  1. 自分の前に<melody>のタグ要素があったら false とする
            // ---------------------------------------------------------
            for ( Node prev_node = melody.getPreviousSibling(); prev_node != null ; prev_node = prev_node.getPreviousSibling() ) {
                // Any earlier sibling named melody counts, however many other nodes lie between
                // them.
                if ( prev_node.getNodeName().equals( "melody" ) ) {
                    result = false; break;
                }
            }

            // ---------------------------------------------------------
            //  2. 自分の父母要素が staff="1" 属性でなかったら false とする
            // ---------------------------------------------------------
            if ( result == true ) {
                // For example, in a parent with _staff 1, the first melody child gives true and
                // the second gives false. In a parent with _staff 2, even the first melody gives
                // false.
                Node parent_node = melody.getParentNode();
                NamedNodeMap attributes = parent_node.getAttributes();
                // A parent without a _staff attribute is not staff 1, so result becomes false.
                Node staff = attributes.getNamedItem( "_staff" );
                if ( staff == null || ! staff.getNodeValue().equals( "1" ) ) result = false;
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[128]" );
            SystemCode.ExecCode = 1;
        }

        
        // After an exception, the warning is printed and result is returned as it stood at that
        // point, which can still be true.
        return result;
                    
    }

    // --------------------------------------------------------------------
	//  SIDMのmelodyタグを処理する
    // --------------------------------------------------------------------
    static void melodyProc( Node melody, Document doc, Element current_element ) {

		// Adds a <backup> only when checkFirstMelody reports false. The first melody in a parent
		// whose _staff is 1 adds nothing, while every later melody, and every melody under any
		// other parent, adds one before its content is processed.
		try {
            // ---------------------------------------------------------
            //  最初のノードでなかったら<backup>を追加する
            // ---------------------------------------------------------
            if (! checkFirstMelody( melody ) ) {
                NamedNodeMap attributes = melody.getAttributes();
                // The backup length is this melody's own _dur value, copied as text. A missing _dur
                // throws, and no <backup> is written.
                String dur = attributes.getNamedItem( "_dur" ).getNodeValue();

                Element new_tag1, new_tag2;
                // The <backup><duration> pair is appended as the last child of current_element. It
                // therefore precedes whatever the melody's children then add to current_element.
                new_tag1 = doc.createElement( "backup" );
                new_tag2 = doc.createElement( "duration" );
                new_tag2.setTextContent( dur );
                new_tag1.appendChild( new_tag2 );
                current_element.appendChild( new_tag1 );

            }
            

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[129]" );
            SystemCode.ExecCode = 1;
        }
        
    }

    static void printAttributes( Node node ) {

		try {
            NamedNodeMap attributes = node.getAttributes();
            for ( int i=0; i < attributes.getLength(); i++ ) {
            }

        // ---------------------------------------------------------
        //  例外発生
        // ---------------------------------------------------------
        } catch ( Exception e ) {
		    // --------------------------------------------------------------
			// エラーメッセージ
		    // --------------------------------------------------------------
    		ppw.println( "W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[130]" );
            SystemCode.ExecCode = 1;
        }

    }
    
}
