/*
 * One song entry with its chart and audio paths, difficulty and hash; its Score is loaded by hash
 * unless audiopath is "folder".
 */
package calmerel.jubeat;

import android.content.Context;

class Music {
String name;
String filepath;
String audiopath;
int difficulty;
String MD5hash;
public Score score;

public Music(Context context,String sname,String fpath,String apath,int dif,String md5){
	this.name = sname;
	this.filepath = fpath;
	this.audiopath = apath;
	this.difficulty = dif;
	this.MD5hash = md5;
	if(!audiopath.equals("folder")){score = new Score(context, md5);}
}

public void Save(Context context)
{
	// Needs score, which stays null for "folder" entries.
	score.Save(context,MD5hash,name);
}
}
