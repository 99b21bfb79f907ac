/*
 * Shows a small window with a horizontal 0–100 progress bar and a status label, and can record a
 * number in a text file beside the result file. The constructor reads Main.resultFile, so it must
 * be set first.
 */
package galrerix;

import java.awt.FlowLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class progressBar extends JFrame{
	private JProgressBar progressBar = new	JProgressBar(JProgressBar.HORIZONTAL  , 0 ,100);
	private JLabel label = new JLabel("start");
	private String file_name;

	public progressBar(){
		getContentPane().add(progressBar);
		getContentPane().add(label);
		getContentPane().setLayout(new FlowLayout());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("MusicXML エクスポート");
        setSize(300, 100);
        setLocation(200,200);
		progressBar.setStringPainted(true);

		String file_pass = Main.resultFile;
		int pos = file_pass.lastIndexOf('\\');
		// Keeps the path up to the last backslash: "C:\out\a.xml" gives "C:\out\_progress.txt";
		// with no backslash pos is -1, leaving just "_progress.txt".
		file_name = file_pass.substring(0,pos+1) + "_progress.txt";
	}

	public void setValue(int n){
		progressBar.setValue(n);
		progressBar.setString(Integer.toString(n));
		return;		
	}
	public void addValue(int n){
		int v = progressBar.getValue()+n;
		progressBar.setValue(v);
		progressBar.setString(Integer.toString(v));
		return;		
	}
	public void setText(String s){
		label.setText(s);
		return;		
	}
	public void writeProgress(int n){
		try{
			File file = new File(file_name);
			// Overwrites the file on each call, so it holds only the latest number; I/O errors are
			// printed, not thrown.
			FileWriter filewriter = new FileWriter(file);
			String str = Integer.toString(n);
			filewriter.write(str);
			filewriter.close();
		}catch(IOException e)	{
			System.out.println(e);
		}
		return;
	}
}
