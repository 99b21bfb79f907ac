/*
 * Data holder only: two package-visible int fields, no methods.
 */
package galrerix;

//♪テーブルの始めと終わりを表すクラス
class tableIndex{
	int first;
	int last;
}
