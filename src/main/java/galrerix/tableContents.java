package galrerix;

//♪テーブルの内容を表すクラス
class tableContents{
	String nodeName;		//ノード名
	String parentNodeName;	//親ノード名
	int procType;			//処理タイプ
	int valueType;			//値のタイプ
	int nAttributes;		//属性数
	/**
	 * The attribute arrays hold three entries, so the counts must not exceed 3.
	 */
	String	attrName[] = new String[3]; //属性名
	String nodeNameOut;		//出力ノード名
	String outputPlaceNode;	//出力する親ノード名
	int outputProcType;		//出力処理タイプ
	int valueTypeOut;		//出力する値のタイプ
	String valueOut;		//出力する値
	int nAttributesOut;		//出力する属性数
	String	attrNameOut[]	= new String[3]; //出力する属性名
	int attrTypeOut[]		= new int[3];	 //出力する属性値のタイプ
	String attrValueOut[] 	= new String[3]; //出力する属性の値
}
