/*
 * Rewrites the tuplet markup in one measure of a DOM music document. convert reads the measure's
 * time signature and, if the measure holds any time-modification element, hands these child lists
 * to time_modification_sub: the children of each in-accord inside an in-accord-group, then the
 * direct children of each melody. time_modification_sub builds a table row for each note or chord
 * and resolves tuplet levels 10 down to 1 into actual and normal counts and a normal type. It then
 * inserts tuplet start and stop elements and replaces each time-modification with a rebuilt one.
 * Warnings go to the PrintWriter that convert stores, so convert must run before getNoteByStart
 * can report an error.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GalreRix_Tuplet_g {
	/**
	 * Every created element comes from this document, which DOM requires before those nodes can be
	 * inserted into or replace nodes of the same tree.
	 */
	private Document xml;
	/**
	 * Set only by convert; it stays null until convert has run once.
	 */
	private PrintWriter ppw;
	private String i_part;
	private String i_measure;

	public GalreRix_Tuplet_g(Document x){
		xml= x;
	}

	/**
	 * These default to 4/4. convert overwrites them only when the measure has beats or beat-type
	 * elements, so otherwise the previous measure's values carry over.
	 */
	private int beats=4;
	private int beat_type=4;

	/**
	 * Maps "3" to "4" and returns any other string unchanged.
	 */
	private String actual369(String n){
		if(n.equals("3")){
			return "4";
		}else{
			return n;
		}
	}



	/**
	 * For 0 or 1 this gives "", and for 2 it gives "3". Otherwise it divides by 3 and doubles 3
	 * once per halving until the quotient reaches zero: "6" gives 2, then "6"; "3" gives 1, then
	 * "3". A quotient of 256 or more gives "".
	 */
	private String normal369(String n){
		int s=3;
		int num=Integer.parseInt(n);

		if(num==0){
			return "";
		}else{
			if(num==1){
				return "";
			}else{
				if(num==2){
					return "3";
				}else{
					num=num/3;
					int i;
					for(i=0 ; i<8 ; i++){
						num=num/2;
						if(num==0){
							break;
						}else{
							s=s*2;
						}
					}
					if(i==8){
						return "";
					}else{
						return String.valueOf(s);
					}
				}
			}
		}
	}

	/**
	 * In 3/4, or when beats is not a multiple of 3, the count is returned as is; otherwise it goes
	 * through actual369.
	 */
	private String actual(String n){
		if(beats==3 && beat_type==4){
			return n;
		}else{
			if(beats%3!=0){
				return n;
			}else{
				return actual369(n);
			}
		}
	}

	/**
	 * In the same cases as actual, this returns the largest power of two not above n ("5" gives
	 * "4", "1" gives "1"), or "" from 256 up. Other meters use normal369.
	 */
	private String normal(String n){
		if(beats==3 && beat_type==4){
			int s=1;
			int num=Integer.parseInt(n);
			int i;
			for(i=0 ; i<8 ; i++){
				num=num/2;
				if(num==0){
					break;
				}else{
					s=s*2;
				}
			}
			if(i==8){
				return "";
			}else{
				return String.valueOf(s);
			}

		}else{
			if(beats%3!=0){
				int s=1;
				int num=Integer.parseInt(n);
				int i;
				for(i=0 ; i<8 ; i++){
					num=num/2;
					if(num==0){
						break;
					}else{
						s=s*2;
					}
				}
				if(i==8){
					return "";
				}else{
					return String.valueOf(s);
				}
			}else{
				return normal369(n);
			}
		}
	}

	public void convert(Node measure , PrintWriter pw , String i_part_m , String i_measure_m){
		final String[] type={"whole","half","quarter","eighth","16th","32nd","64th","128th","256th"};
		final int T_MOD_NUM=10;

		ppw=pw;
		i_part=i_part_m;
		i_measure=i_measure_m;

		try{
			// The beat count is read from the _number attribute of the first beats descendant, not
			// from its text.
			NodeList beatss=((Element)measure).getElementsByTagName("beats");
			if(beatss.getLength()!=0){
				String n=((Element)beatss.item(0)).getAttribute("_number");
				beats=Integer.parseInt(n);
			}
			NodeList beattypes=((Element)measure).getElementsByTagName("beat-type");
			if(beattypes.getLength()!=0){
				String n=((Element)beattypes.item(0)).getAttribute("_number");
				beat_type=Integer.parseInt(n);
			}

			// Measures with no time-modification anywhere are left untouched, before _dur or
			// _divisions are parsed.
			if(((Element)measure).getElementsByTagName("time-modification").getLength()==0){return;}
			// A missing or non-numeric attribute makes parseInt throw; the catch below logs a
			// warning and sets ExecCode to 1.
			int measure_length=Integer.parseInt(((Element)measure).getAttribute("_dur"));
			int divisions=Integer.parseInt(((Element)measure).getAttribute("_divisions"));



			String n_type="";

			//melody
			NodeList melody=((Element)measure).getElementsByTagName("melody");
			for(int m=0; m<melody.getLength(); m++){
				//in-accord-group下
				NodeList in_accord_groups=((Element)melody.item(m)).getElementsByTagName("in-accord-group");
				if(in_accord_groups.getLength()>0){
					// Each in-accord's children form their own table, separate from the melody's
					// direct children, so no tuplet group spans the two.
					for(int ii=0 ; ii<in_accord_groups.getLength() ; ii++){
						NodeList in_accords=((Element)in_accord_groups.item(ii)).getElementsByTagName("in-accord");
						for(int iii=0 ; iii<in_accords.getLength() ; iii++){
							NodeList in_accord_child=in_accords.item(iii).getChildNodes();
							time_modification_sub(in_accord_child);
						}
					}
				}
				//melody下
				NodeList m_child=melody.item(m).getChildNodes();
				time_modification_sub(m_child);

			}
		}catch(Exception e){
			ppw.println("W000001"+" 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[50]");
			SystemCode.ExecCode=1;
		}
	}

	/**
	 * Gives the normal count for a tuplet of actual_notes. With futen 0 it is the largest power of
	 * two not above actual_notes, at least 2 (3 gives 2, 5 gives 4, 9 gives 8). Otherwise it is 3
	 * times a power of two (7 gives 6). Above the tables, 256 or 192 and more, the initial 1 is
	 * returned.
	 */
	public int makeNormalNotes(int actual_notes ,int futen){
		int normal_notes=1;
		if(futen==0){
			if(actual_notes<4){
				normal_notes=2;
			}else{
				if(actual_notes<8){
					normal_notes=4;
				}else{
					if(actual_notes<16){
						normal_notes=8;
					}else{
						if(actual_notes<32){
							normal_notes=16;
						}else{
							if(actual_notes<64){
								normal_notes=32;
							}else{
								if(actual_notes<128){
									normal_notes=64;
								}else{
									if(actual_notes<256){
										normal_notes=128;
									}
								}
							}
						}
					}
				}

			}
		}else{
			if(actual_notes<6){
				normal_notes=3;
			}else{
				if(actual_notes<12){
					normal_notes=6;
				}else{
					if(actual_notes<24){
						normal_notes=12;
					}else{
						if(actual_notes<48){
							normal_notes=24;
						}else{
							if(actual_notes<96){
								normal_notes=48;
							}else{
								if(actual_notes<192){
									normal_notes=96;
								}
							}
						}
					}
				}

			}
		}


		return normal_notes;
	}

	/**
	 * Finds the first note or chord child whose _d-start equals start, else null. A parse failure
	 * logs through ppw and sets ExecCode to 2.
	 */
	public Node getNoteByStart(Node parent , int start){
		try{
			NodeList child=parent.getChildNodes();
			for(int i=0 ; i<child.getLength() ; i++){
				if(	child.item(i).getNodeName().equals("note") ||
					child.item(i).getNodeName().equals("chord")){
					String s_start=((Element)child.item(i)).getAttribute("_d-start");
					if(start==Integer.parseInt(s_start)){
						return child.item(i);
					}
				}
			}
			return null;
		}catch(Exception e){
			ppw.println("W000001"+" 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[50]");
			SystemCode.ExecCode=2;
			return null;
		}
	}


	/**
	 * Row columns: 0 start, 1 duration, 2 type weight, 3 normal-dot flag, 4 group type weight, 5
	 * actual count, 6 normal count, 7 and 8 running products of actual and normal counts, 9 tuplet
	 * state (0 none, 1 start, 2 continue, 3 stop).
	 */
	private void time_modification_sub(NodeList m_child){
		final String[] type={"whole","half","quarter","eighth","16th","32nd","64th","128th","256th"};
		final int T_MOD_NUM=10;
		try{
			int t_mod_buff[][]=new int[m_child.getLength()][T_MOD_NUM];
			for(int i=0; i<m_child.getLength(); i++){
				t_mod_buff[i][9]=0;
				t_mod_buff[i][4]=0;
				t_mod_buff[i][3]=0;
				t_mod_buff[i][2]=0;
				t_mod_buff[i][1]=0;
				t_mod_buff[i][0]=0;
				// Columns 5 to 8 start at 1 so the products begin neutral; a 1 left in column 5
				// marks a note outside any tuplet.
				t_mod_buff[i][8]=1;
				t_mod_buff[i][7]=1;
				t_mod_buff[i][6]=1;
				t_mod_buff[i][5]=1;
			}

			int note_c=0;
			for(int i=0 ; i<m_child.getLength() ; i++){

				if(	m_child.item(i).getNodeName().equals("note") ||
					m_child.item(i).getNodeName().equals("chord")){
					// Rows are packed in note order, so only rows below note_c are meaningful even
					// though the array has one row per child node.
					t_mod_buff[note_c][0]=Integer.parseInt(((Element)m_child.item(i)).getAttribute("_d-start"));

					NodeList durs=((Element)m_child.item(i)).getElementsByTagName("duration");
					if(durs.getLength()>0){
						int duration=Integer.parseInt(durs.item(0).getFirstChild().getNodeValue());
						t_mod_buff[note_c][1]=duration;
					}

					NodeList types=((Element)m_child.item(i)).getElementsByTagName("type");
					if(types.getLength()>0){
						if(types.item(0).hasChildNodes()){
							String ty=types.item(0).getFirstChild().getNodeValue();
							t_mod_buff[note_c][2]=0;
							if(!ty.equals(null)){
								for(int ii=0 ; ii<type.length ; ii++){
									if(ty.equals(type[ii])){
										// The weight is 10000 divided by 2 to the type's index, so
										// a quarter (index 2) is 2500 and an eighth is 1250. An
										// unknown type leaves 0.
										t_mod_buff[note_c][2]=(int)(10000/(Math.pow(2.0 , ii)));
									}
								}
							}
						}
					}
					//dot
					if((((Element)m_child.item(i)).getElementsByTagName("dot")).getLength()>=2){
						// Compound assignment truncates back to int: a dotted eighth is
						// 1250*1.5=1875, and two or more dots multiply by 1.75.
						t_mod_buff[note_c][2]*=1.75;
					}else{
						if((((Element)m_child.item(i)).getElementsByTagName("dot")).getLength()==1){
							t_mod_buff[note_c][2]*=1.5;
						}
					}

					note_c++;
				}
			}


			// Higher level numbers are resolved first. Each closed group then counts as a single
			// note in column 2 when the lower levels are summed.
			for(int tt=T_MOD_NUM ; tt>0 ; tt--){
				for(int i=0 ; i<m_child.getLength() ; i++){
					if(	m_child.item(i).getNodeName().equals("note") ||
						m_child.item(i).getNodeName().equals("chord")){
						NodeList times=((Element)m_child.item(i)).getElementsByTagName("time-modification");
						if(times.getLength()>0){
							for(int t=0 ; t<times.getLength() ; t++){
								if(Integer.parseInt(((Element)times.item(t)).getAttribute("_number"))==tt){
									String s_start=((Element)m_child.item(i)).getAttribute("_d-start");
									int start=Integer.parseInt(s_start);
									int ii=0;
									for(int j=0 ; j<note_c ; j++){
										// The last row with a matching start wins; if none
										// matches, row 0 is used.
										if(t_mod_buff[j][0]==start){
											ii=j;
										}
									}

									String t_type=((Element)times.item(t)).getAttribute("_type-s");
									if(t_type.equals("start")){
										t_mod_buff[ii][9]=1;
									}else{
										if(t_type.equals("continue")){
											t_mod_buff[ii][9]=2;
										}else{
											if(t_type.equals("stop")){
												t_mod_buff[ii][9]=3;
											}
										}
									}

									int t_mod_value=Integer.parseInt(times.item(t).getFirstChild().getNodeValue());
									t_mod_buff[ii][5]=t_mod_value;

									t_mod_buff[ii][6]=makeNormalNotes(t_mod_value, 0);
								}
							}
						}
					}
				}


				// ty sums the weights of the current open group and zeroes each member's own
				// weight.
				int ty=0;
				for(int j=0 ; j<note_c ; j++){
					if(t_mod_buff[j][5]!=1){
						ty+=t_mod_buff[j][2];
						t_mod_buff[j][2]=0;

						// A group closes at a stop row or at the last note.
						if(j==note_c-1 || t_mod_buff[j][9]==3){
							int actual_notes=t_mod_buff[j][5];

							int normal_notes=makeNormalNotes(actual_notes , 0);

							//newtype
							int t_mod_type=ty/actual_notes;

							// The inverse weight rounds up to the next power of two: three eighths
							// sum to 3750, 3750/3 gives 1250, and 10000/1250 is 8, which selects
							// "eighth".
							int normal_type_i=(10000/(t_mod_type));
							String normal_type="";
							for(int jj=0 ; jj<type.length ; jj++){
								if(jj==0){
									if((int)Math.pow(2.0 , jj)==normal_type_i){
										normal_type=type[jj];
									}
								}else{
									if((normal_type_i<=(int)Math.pow(2.0 , jj)) && (normal_type_i>(int)Math.pow(2.0 , jj-1))){
										normal_type=type[jj];
									}
								}
							}


							t_mod_buff[j][4]=t_mod_type;
							// The closing row now carries the whole group as one note: 1250*2 =
							// 2500, a quarter, for the next lower level.
							t_mod_buff[j][2]=t_mod_type*normal_notes;
							t_mod_buff[j][7]*=actual_notes;
							t_mod_buff[j][8]*=normal_notes;

							Node target_node;
							// This walks back from the closing row, giving each earlier row the
							// group weight and scaling its products, until it reaches the start
							// row.
							for(int jj=j-1 ; jj>=0 ; jj--){
								t_mod_buff[jj][4]=t_mod_buff[j][4];
								t_mod_buff[jj][7]*=actual_notes;
								t_mod_buff[jj][8]*=normal_notes;
								if(t_mod_buff[jj][9]==1){
									// The search goes through the parent of the first child, which
									// is the melody or in-accord that owns this list.
									Node melody=m_child.item(0).getParentNode();
									target_node=getNoteByStart((Element)melody, t_mod_buff[jj][0]);

									Node tuplet=xml.createElement("tuplet");
										((Element)tuplet).setAttribute("number", String.valueOf(tt));
										((Element)tuplet).setAttribute("type", "start");
										((Element)tuplet).setAttribute("bracket", "yes");

										//tuplet_actual
										Node tuplet_actual=xml.createElement("tuplet-actual");
										Node tuplet_actual_number=xml.createElement("tuplet-number");
										Node tuplet_actual_type=xml.createElement("tuplet-type");
										Text tuplet_actual_number_value=xml.createTextNode(String.valueOf(t_mod_buff[jj][7]));
										Text tuplet_actual_type_value=xml.createTextNode(normal_type);
										tuplet_actual_number.appendChild(tuplet_actual_number_value);
										tuplet_actual_type.appendChild(tuplet_actual_type_value);
										tuplet_actual.appendChild(tuplet_actual_number);
										tuplet_actual.appendChild(tuplet_actual_type);
										tuplet.appendChild(tuplet_actual);

										//tuplet_normal
										Node tuplet_normal=xml.createElement("tuplet-normal");
										Node tuplet_normal_number=xml.createElement("tuplet-number");
										Node tuplet_normal_type=xml.createElement("tuplet-type");
										Text tuplet_normal_number_value=xml.createTextNode(String.valueOf(t_mod_buff[jj][8]));
										Text tuplet_normal_type_value=xml.createTextNode(normal_type);
										tuplet_normal_number.appendChild(tuplet_normal_number_value);
										tuplet_normal_type.appendChild(tuplet_normal_type_value);
										tuplet_normal.appendChild(tuplet_normal_number);
										tuplet_normal.appendChild(tuplet_normal_type);
										tuplet.appendChild(tuplet_normal);

										//prefix
										NodeList prefix=((Element)target_node).getElementsByTagName("prefix");
										// For a chord, the prefix list is taken from the chord,
										// but the tuplet goes into the chord's first note.
										if(target_node.getNodeName().equals("chord")){
											NodeList target_child=((Element)target_node).getElementsByTagName("note");
											target_node=target_child.item(0);
										}
										if(prefix.getLength()>0){
											target_node.insertBefore(tuplet , prefix.item(0));
										}else{
											//prefix新規作成
											Node prefix0=xml.createElement("prefix");
											// The empty prefix is appended first so that the
											// tuplet can be placed before it.
											target_node.appendChild(prefix0);
											target_node.insertBefore(tuplet, prefix0);
										}

									// Rows before the start row are left unchanged by this group.
									break;
								}
							}

							// Resetting ty lets the next group start summing from zero.
							ty=0;
						}
					}
				}

			}

			// This pass rebuilds every time-modification of notes that have a nonzero tuplet
			// state.
			for(int i=0; i<m_child.getLength(); i++){
				if(	m_child.item(i).getNodeName().equals("note") ||
					m_child.item(i).getNodeName().equals("chord")){
					NodeList time_mods=((Element)m_child.item(i)).getElementsByTagName("time-modification");
					String start=((Element)m_child.item(i)).getAttribute("_d-start");
					int tc=0;
					for(int ii=0 ; ii<note_c ; ii++){
						if(t_mod_buff[ii][0]==Integer.parseInt(start)){
							tc=ii;
						}
						if(t_mod_buff[tc][9]!=0){
							// The same power-of-two rounding as above turns the group weight into
							// normal-type. A dotted weight such as 1875 gives 5, which selects
							// "eighth" and sets the normal-dot flag.
							int normal_type_i=(10000/t_mod_buff[tc][4]);
							String normal_type="";
							for(int jj=0 ; jj<type.length ; jj++){
								if(jj==0){
									if((int)Math.pow(2.0 , jj)==normal_type_i){
										normal_type=type[jj];
									}
								}else{
									if((normal_type_i<=(int)Math.pow(2.0 , jj)) && (normal_type_i>(int)Math.pow(2.0 , jj-1))){
										normal_type=type[jj];
										// The group's weight is the dotted weight of normal_type: normal-dot.
										if(t_mod_buff[tc][4]==(int)((int)(10000/(Math.pow(2.0 , jj)))*1.5)) t_mod_buff[tc][3]=1;
									}
								}
							}
							//time_modif
							for(int j=0 ; j<time_mods.getLength() ; j++){
								// The new element carries the accumulated products, so in nested
								// tuplets actual-notes and normal-notes are the product over all
								// levels.
								Node modif=xml.createElement("time-modification");
								Node actual_n=xml.createElement("actual-notes");
								modif.appendChild(actual_n);
									actual_n.appendChild(xml.createTextNode(String.valueOf(t_mod_buff[tc][7])));
								Node normal_n=xml.createElement("normal-notes");
								modif.appendChild(normal_n);
									normal_n.appendChild(xml.createTextNode(String.valueOf(t_mod_buff[tc][8])));
								Node new_normal_type=xml.createElement("normal-type");
								modif.appendChild(new_normal_type);
									new_normal_type.appendChild(xml.createTextNode(normal_type));
								if(t_mod_buff[tc][3]==1){
									Node normal_dot=xml.createElement("normal-dot");
									modif.appendChild(normal_dot);
								}
								//tuplet_stop
								String t_type=((Element)time_mods.item(j)).getAttribute("_type-s");
								String t_modif_num=((Element)time_mods.item(j)).getAttribute("_number");
								// A tuplet stop is added only for the note's first
								// time-modification, placed just before it.
								if(t_type.equals("stop") && j==0){
									Node tuplet=xml.createElement("tuplet");
										((Element)tuplet).setAttribute("number", t_modif_num);
										((Element)tuplet).setAttribute("type", "stop");
									time_mods.item(j).getParentNode().insertBefore(tuplet, time_mods.item(j));
								}

								// The original element with its _number and _type-s attributes is
								// swapped out for the rebuilt one.
								time_mods.item(j).getParentNode().replaceChild(modif , time_mods.item(j));
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Errors are echoed to standard output as well as to the warning writer, and ExecCode
			// is set to 3.
			System.out.println("error 3");
			ppw.println("W000001"+" 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[50]");
			SystemCode.ExecCode=3;
		}

	}
}
