/*
 * Reads and writes one record per song in the app files directory, with the hash as the file name.
 * Lines split by the platform line separator hold the title, a format version and then the fields.
 * The constructor skips the title and parses "0.3.0" (best score, normal, hard, rank) or "0.5.0"
 * (which adds exhard and full combo). Save always writes 0.5.0. Any read failure sets bestscore
 * and iidxrank to -1 and all flags to false, while an unknown version leaves the Java defaults of
 * 0 and false.
 */
package calmerel.jubeat;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class Score {
int bestscore;
boolean iidxnormal;
boolean iidxhard;
boolean iidxexhard;
boolean fullcombo;
int iidxrank;

public Score(Context context,String md5){
	// Reads the whole file into memory 1024 bytes at a time until read returns no more data.
	byte[] w = new byte[1024];
	try {
		FileInputStream in = new FileInputStream(context.getFilesDir()+"/"+md5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
		    int size = in.read(w);
		    if (size <= 0) break;
		    out.write(w, 0, size);
		}
		out.close();
		in.close();
		
		String filecontext = out.toString();
		// If no separator is found, indexOf returns -1 and substring throws, which lands in the
		// generic catch below.
		int kari = filecontext.indexOf(System.getProperty("line.separator"));
		String kari2 = filecontext.substring(0,kari);
		
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		// kari2 now holds the version line; the title read above is discarded.
		kari2 = filecontext.substring(0,kari);
		
		//ここで処理に入る
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		if(kari2.equals("0.3.0")){
			kari = filecontext.indexOf(System.getProperty("line.separator"));
			String kari3 = filecontext.substring(0,kari);
			
			filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
			this.bestscore = Integer.valueOf(kari3);
			
			kari = filecontext.indexOf(System.getProperty("line.separator"));
			kari3 = filecontext.substring(0,kari);
			
			filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
			// A flag line of "1" means true, and any other number means false.
			if(Integer.valueOf(kari3) == 1){this.iidxnormal = true;}else{this.iidxnormal = false;}
			
			kari = filecontext.indexOf(System.getProperty("line.separator"));
			kari3 = filecontext.substring(0,kari);
			
			filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
			if(Integer.valueOf(kari3) == 1){this.iidxhard = true;}else{this.iidxhard = false;}
			
			// The 0.3.0 format has no exhard or full-combo lines, so these default to false.
			this.iidxexhard = false;
			this.fullcombo = false;
			
			kari = filecontext.indexOf(System.getProperty("line.separator"));
			// The rank is the last line and needs a trailing separator, which Save always writes.
			this.iidxrank = Integer.valueOf(filecontext.substring(0,kari));
	}else if(kari2.equals("0.5.0")){
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		String kari3 = filecontext.substring(0,kari);
		
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		this.bestscore = Integer.valueOf(kari3);
		
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		kari3 = filecontext.substring(0,kari);
		
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		if(Integer.valueOf(kari3) == 1){this.iidxnormal = true;}else{this.iidxnormal = false;}
		
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		kari3 = filecontext.substring(0,kari);
		
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		if(Integer.valueOf(kari3) == 1){this.iidxhard = true;}else{this.iidxhard = false;}
		
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		kari3 = filecontext.substring(0,kari);
		
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		if(Integer.valueOf(kari3) == 1){this.iidxexhard = true;}else{this.iidxexhard = false;}
		
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		kari3 = filecontext.substring(0,kari);
		
		filecontext = filecontext.substring(kari + System.getProperty("line.separator").length());
		if(Integer.valueOf(kari3) == 1){this.fullcombo = true;}else{this.fullcombo = false;}
		
		kari = filecontext.indexOf(System.getProperty("line.separator"));
		this.iidxrank = Integer.valueOf(filecontext.substring(0,kari));
	}
	} catch (FileNotFoundException e) {
		// A missing file means the song has no record yet, shown by the -1 sentinels.
		this.bestscore = -1;
		this.iidxnormal = false;
		this.iidxhard = false;
		this.iidxexhard = false;
		this.fullcombo = false;
		this.iidxrank = -1;
	} catch (Exception e){
		// Parse failures also overwrite any fields already read with the same defaults.
		this.bestscore = -1;
		this.iidxnormal = false;
		this.iidxhard = false;
		this.iidxexhard = false;
		this.fullcombo = false;
		this.iidxrank = -1;
	}
}

public void Save(Context context,String md5,String title)
{
	FileOutputStream os=null;
	try {
		// FileOutputStream replaces an existing record, and if opening fails the method returns
		// without writing.
		os = new FileOutputStream(context.getFilesDir()+"/"+md5);
	} catch (Exception e) {
		return;
	}
	try {
		// Example output: title, 0.5.0, 980000, 1, 0, 0, 0, 3, each followed by the separator.
		// getBytes and the reader's toString both use the platform default charset.
		os.write(title.getBytes());
		os.write(System.getProperty("line.separator").getBytes());
		os.write("0.5.0".getBytes());
		os.write(System.getProperty("line.separator").getBytes());
		os.write(String.valueOf(this.bestscore).getBytes());
		os.write(System.getProperty("line.separator").getBytes());
		if(this.iidxnormal){os.write("1".getBytes());}else{os.write("0".getBytes());}
		os.write(System.getProperty("line.separator").getBytes());
		if(this.iidxhard){os.write("1".getBytes());}else{os.write("0".getBytes());}
		os.write(System.getProperty("line.separator").getBytes());
		if(this.iidxexhard){os.write("1".getBytes());}else{os.write("0".getBytes());}
		os.write(System.getProperty("line.separator").getBytes());
		if(this.fullcombo){os.write("1".getBytes());}else{os.write("0".getBytes());}
		os.write(System.getProperty("line.separator").getBytes());
		os.write(String.valueOf(this.iidxrank).getBytes());
		os.write(System.getProperty("line.separator").getBytes());
		os.close();
	} catch (Exception e) {
	}
}
}
