/*
 * Static helpers for a DOM tree. FindNode climbs from a node through its parents to find an
 * element by name. PrintNodePosition uses it to print the enclosing part id, measure number,
 * melody NumAchord and hand element on the console. OutputFile serializes a whole Document to a
 * file with a Transformer built without a stylesheet.
 */
package JaldeLia;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* DOMノードを調べたり出力したりするためのツールクラスです。
*
*/

public class DbxTools{
  /**
   * あるDomノードの祖先を最大20段たどり、指定した名前の要素を探して返します。
   * braille-score要素に達した場合は探索を打ち切ります。
   *
   * @param node 現在調べ中のDOMNode
   * @param nodename 検索するエレメント名
   * @return 一致したノード。見つからない場合はnull
   */
  public static Node FindNode(Node node, String nodename){
    Node cnode = node;
    // The starting node counts as the first of the 20 steps, so an ancestor more than 19 levels up
    // is not found.
    for(int i=0; i<20; i++){
      // The name test runs before the braille-score test, so searching for "braille-score" itself
      // returns that node.
      if(cnode.getNodeName().equals(nodename)) return cnode;
      else if(cnode.getNodeName().equals("braille-score")) break;
      else cnode=cnode.getParentNode();
    }
    return null;
  }

  /**
   * Domノードがどの part, measure, melody, righthand, lefthand の中にあるかを出力します。
   *
   * @param msg 文字列
   * @param node 現在調べ中のDOMNode
   */
  public static void PrintNodePosition(String msg, Node node){
    // No line break is printed, so the caller ends the line; output looks like "msg
    // (P1,3,2,righthand)".
    System.out.print(msg+" (");
    Node pnode=null;
    pnode=FindNode(node, "part");
    // getAttribute returns an empty string for a missing attribute, which leaves a bare comma.
    if( pnode != null ) System.out.print(((Element)pnode).getAttribute("id")+",");
    pnode=FindNode(node, "measure");
    if( pnode != null ) System.out.print(((Element)pnode).getAttribute("number")+",");
    pnode=FindNode(node, "melody");
    if( pnode != null ) System.out.print(((Element)pnode).getAttribute("NumAchord")+",");
    pnode=FindNode(node, "righthand");
    // Printed without a comma, so if a node were inside both hands the two names would run
    // together.
    if( pnode != null ) System.out.print(pnode.getNodeName());
    pnode=FindNode(node, "lefthand");
    if( pnode != null ) System.out.print(pnode.getNodeName());
    System.out.print(")");
  }

  /**
   * DOMをファイルに出力します。
   *
   * @param strFileName 出力するファイル名
   * @param doc 出力するドキュメント
   */
  public static void OutputFile(String strFileName,Document doc){
    try{
      TransformerFactory tfactory=TransformerFactory.newInstance();
      // With no stylesheet the Transformer copies the tree as it is.
      // TransformerConfigurationException is a TransformerException, so it is caught and printed
      // too, and the caller is not told of a failure.
      Transformer transformer=tfactory.newTransformer();
      File outfile = new File(strFileName);
      transformer.transform(new DOMSource(doc), new StreamResult(outfile));
    }catch(TransformerException e){
      e.printStackTrace();
    }
  }

}
