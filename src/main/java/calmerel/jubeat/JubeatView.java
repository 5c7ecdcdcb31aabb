/*
 * Runs a grid rhythm game on a GL surface. A background thread, started by Construct(GAMEN_READY),
 * loops in run() and switches on gamen between the ready, song list, confirm, play, result and
 * error screens. Construct changes screens by raising a per-screen init flag that run() acts on
 * once, drawing a bitmap and handing it to JubeatRenderer through BmpSet and InitSet(2); for play
 * it first parses the chart text into one Mass per panel. onTouchEvent runs on the UI thread: it
 * stores pointer positions and the last action for run() to read each frame, and it changes
 * screens when a finger lifts. During play, frame pacing follows the native audio clock from
 * GetAudioTime, and ScoreAdd turns each judgement into counts, combo and gauge changes.
 */
package calmerel.jubeat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

/**
 * Most fields are written by onTouchEvent on the UI thread and read by run() on the game thread,
 * or the other way round, so their meaning depends on which screen gamen currently selects.
 */
public class JubeatView extends GLSurfaceView implements Runnable {
 
	public static final int WIDTH_MAX = 8;
	public static final int HEIGHT_MAX = 8;
	private int touchX = 0;
	private int touchY = 0;
	/**
	 * Capacity of the pointer arrays below; onTouchEvent fills the first getPointerCount() slots,
	 * and run() clears all 20 cursor slots every play frame.
	 */
	private final int MAXTOUCH = 20;
	private float[] mtX = new float[MAXTOUCH];
	private float[] mtY = new float[MAXTOUCH];
	/**
	 * Number of pointers still held; after ACTION_POINTER_UP it is one less than
	 * getPointerCount(), because the lifted pointer is removed from mtX/mtY.
	 */
	private int mtsuu=0;
	/**
	 * -999 matches no MotionEvent action, so no tap or cursor logic fires before the first touch
	 * arrives.
	 */
	private int touchAction = -999;
	/**
	 * Copy of touchAction taken once per play frame, so the whole frame tests one action value
	 * even if the UI thread changes touchAction meanwhile.
	 */
	private int touchAction2 = -999;
	/**
	 * Panel column and row under each pointer for the current play frame, or -1 when that pointer
	 * is off the grid.
	 */
	int[] cursorx = new int[MAXTOUCH];
	int[] cursory = new int[MAXTOUCH];


	/**
	 * Marker bitmaps loaded on entering the list screen, in the order the Construct branch adds
	 * them; markerpref indexes this list when play starts.
	 */
	private ArrayList<Bitmap> marker = new ArrayList<Bitmap>();
	Bitmap[] effect = new Bitmap[4];
	Bitmap nowmarker;
	private Thread thread;
	private int windowtate = 0;
	private int windowyoko = 0;
	
	/**
	 * Side length in pixels of one square panel, chosen at play start so that the w by h grid fits
	 * the view.
	 */
	private int wakusize = 0;
	/**
	 * Panel columns and rows; a chart resets them to 4 by 4 unless its #pw= and #ph= header lines
	 * override them.
	 */
	int w=1,h=1;
	int pw,ph;

	/**
	 * Offscreen bitmap that the list, confirm, result and error screens draw into before passing
	 * it to the renderer.
	 */
	private Bitmap karibmp;
	//スレッドコントロール
	private boolean frameskip = false;

	/**
	 * Current screen, one of the GAMEN_ constants; run() switches on it every pass.
	 */
	public int gamen = 0;
	
	/**
	 * Counts of judgements 1 to 4 at index hantei-1; the score formula weights them 1, 0.7, 0.4
	 * and 0.1.
	 */
	int[] hanteicount = new int[4];


	

	public int markerpref = 0;
	public boolean showframecount = false;
	public int shownumber = 0;
	public int fontsize = 24;
	/**
	 * Extra timing shift subtracted from count together with the chart offset before panels are
	 * asked to draw or judge.
	 */
	public int offset2=0;
	public boolean hyoujioption=false;
	/**
	 * Panel mapping applied while a chart loads: 1 mirrors columns, 2 flips rows, 3 shuffles all
	 * panels, 4 picks a random panel per note, 5 and 6 rotate, 7 turns the grid 180 degrees, 8
	 * shuffles columns and 9 shuffles rows.
	 */
	public int notesoption=0;
	/**
	 * When true, play setup does not wait for scrollprep, because Construct(GAMEN_PLAY) sets
	 * scrollprep to true itself.
	 */
	public boolean hideseekbar=false;
	/**
	 * Pixels added to each side of the view before the grid is sized, so the grid can reach past
	 * the view edges.
	 */
	public int margin=0;
	/**
	 * Gauge rule: 0 keeps bonus in 0..1024 and adds it to the score; 1 starts at 1100, stays in
	 * 100..5000 and clears at 4000 or more; 2 and 3 start at 5000 and fail for good when bonus
	 * drops below 0.
	 */
	public int gageoption=0;
	/**
	 * At 1 or above the result screen lists the timing offset histogram; at 2, fading notes also
	 * show their offset.
	 */
	public int zurehyouji=0;
	/**
	 * Rate handed to PrepareAudio; only the value 1000 sets valid, so results are saved only at
	 * that rate.
	 */
	public int playbackrate = 1000;
	
	JubeatRenderer mRenderer;

	/**
	 * One Mass per panel, indexed w*row+col, filled by the chart parser and queried by run() every
	 * play frame.
	 */
	private Mass[] massdata;
	/**
	 * Marks the panels whose first note is the earliest in the chart; while their Draw result is
	 * -1 they show panel value -100, and the mark clears once that note starts.
	 */
	boolean[] kokokaraflag;
	
	/**
	 * Counts every play frame, paused or not, whereas count stops while pause is set.
	 */
	private long countmaster;
	/**
	 * Play frame number; run() paces frames so that frame n ends near n*16.67 on the audio clock.
	 */
	private int count;
	private int init;
	private int init2;
	private int init3;
	private int init4;
	private int init5;
	private int init6;
	/**
	 * Chart offset, read from the header line right after the tempo and subtracted from count for
	 * drawing and judging.
	 */
	private int offset;
	/**
	 * Current tempo; t= lines replace it partway through a chart, and humenlength uses its final
	 * value.
	 */
	private double bpm;

	Random rand;


	/**
	 * Latest judgement returned by Mass.Hantei; ScoreAdd acts on values 1 to 5 and ignores the
	 * rest.
	 */
	int hantei;
	
	/**
	 * Gauge value, scaled by gageoption as described on that field; the renderer shows it as
	 * shatter.
	 */
	int bonus;
	/**
	 * Gauge gain per perfect or great under gageoption 1: 380.25/(0.01*notes+6.5), so 500 notes
	 * give 380.25/11.5 = 33.
	 */
	int onegage;
	/**
	 * Once set, ScoreAdd stops moving bonus under gageoption 2 and 3; the miss penalty in run()
	 * still applies but is clamped back to 0.
	 */
	boolean hardfailed;
	boolean hcflag;
	int combo;
	int score;
	/**
	 * Number of judged notes counted by the parser (a hold adds two); forced to at least 1 so
	 * score and gauge divisions never divide by zero.
	 */
	int notes;
	int mduration;
	/**
	 * Index of the pointer that went up, decoded from the action bits.
	 */
	int index;

	
	private Paint wakupen;


	
	/**
	 * Histogram of final timing offsets -8 to 8, stored at index zure+8, so only 17 of the 20
	 * slots are used.
	 */
	int[] zurehyoujicount=new int[20];

	
	public static final int GAMEN_READY = 99;
	public static final int GAMEN_LIST = 1;
	public static final int GAMEN_KAKUNIN = 2;
	public static final int GAMEN_PLAY = 10;
	public static final int GAMEN_RESULT = 20;
	public static final int GAMEN_ERROR = 30;
	
	/**
	 * Chart length as (parts)*16*900/bpm using the last tempo; 10 parts at 150 bpm give
	 * 10*16*900/150 = 960.
	 */
	int humenlength;

	/**
	 * Play setup in run() sleeps in 10 ms steps until this is true before it starts audio.
	 */
	public boolean scrollprep;

	/**
	 * While true, count does not advance, so notes stop moving although frames keep running.
	 */
	public boolean pause;

	char moji;
	Paint paint;

	Path path;
	Rect src;
	Rect dst;
	
	
	/**
	 * True when any pointer is on the grid this frame; oldflag keeps last frame's value so that
	 * the first frame of contact can be detected.
	 */
	boolean infieldflag=false;
	boolean[] touch;
	boolean[] oldtouch;
	boolean oldflag=false;
	/**
	 * Grid bounds in view pixels: uex/uey is the top-left corner and sitax/sitay the bottom-right
	 * edge, which is excluded.
	 */
	int sitax,sitay,uex,uey;
	int zurekari;
	
	/**
	 * True only when playbackrate is 1000; results are saved to the song record only when it is
	 * set.
	 */
	boolean valid;

	/**
	 * Set by a down or move event and cleared by any other event, so a screen change needs a down
	 * or move immediately followed by ACTION_UP.
	 */
	boolean touchflag=false;

	/**
	 * False while the play loop sleeps to wait for the next frame.
	 */
	boolean touchseigyo=true;
	
	private ArrayList<Integer> thisframein=new ArrayList<Integer>();
	private ArrayList<Integer> thisframeout=new ArrayList<Integer>();
	
	/**
	 * Entries for the current folder: a ".." entry first when below the root, then subfolders,
	 * then songs; folder entries carry "folder" as their audio path.
	 */
	private ArrayList<Music> musics = new ArrayList<Music>();
	File dir;
	
	/**
	 * List paging: onepage rows fit on a page, nowpage counts from 1, pagesuu is the page count
	 * and nowonepage is the number of rows shown on the current page.
	 */
	int musicsuu;
	int nowpage;
	int pagesuu;
	int onepage;
	int nowonepage;
	Canvas canvas=new Canvas();
	public Music nowmusic;
	
	boolean karipause;
	long pausetime;
	long ptkari;
	/**
	 * Error shown on the next list or error screen; the parser sets the chart errors, and leaving
	 * the error screen resets it to 0.
	 */
	int errorcode;
	
	/**
	 * ERROR_INOUT, ERROR_NOINDEX and ERROR_UNEXPECTED are printed on the list screen;
	 * ERROR_INVALIDHUMEN, ERROR_NOHUMEN and ERROR_NOMUSIC send play to the error screen.
	 */
	final int ERROR_INOUT = 1;
	final int ERROR_NOINDEX = 2;
	final int ERROR_INVALIDHUMEN = 3;
	final int ERROR_NOHUMEN = 4;
	final int ERROR_NOMUSIC = 5;
	final int ERROR_UNEXPECTED = 99;
	
	Paint ap=new Paint();
	
	/**
	 * Folder being listed, always ending in '/'; pathdepth counts the levels below the root
	 * folder.
	 */
	private String nowPath="";
	int pathdepth=0;
	
	/**
	 * Strip of rank icons, each 50 pixels wide, that the list screen picks from by column.
	 */
	Bitmap rankLetter;
	
	static {
		// Loads the library that backs the native audio methods declared at the end of the class.
		System.loadLibrary("native-activity");
	}

	/**
	 * The renderer has to exist before Construct runs, because Construct calls mRenderer.Construct
	 * first.
	 */
	public JubeatView(Context context) {
		super(context);
		mRenderer = new JubeatRenderer(context);
		setRenderer(mRenderer);
		Construct(GAMEN_READY,context);
	}

	/**
	 * Returns the text after the last dot, or the whole name when there is no dot; "x/song.txt"
	 * gives "txt" and "x/song" gives "x/song".
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null) return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1) return fileName.substring(point + 1);
		return fileName;
	}

	
	
	/**
	 * Rebuilds musics from nowPath. A song entry comes from a .txt file whose first three lines
	 * are title, audio file name and integer level; a file that is shorter or fails to parse is
	 * left out without error. Within each group, entries follow the order that listFiles returns.
	 */
	private void ListRecall(){
		musics.clear();
		String fileName = nowPath;
		dir = new File(fileName);
		File[] files = dir.listFiles();
		
		// The ".." entry is added only below the root, so the list can never climb above the
		// starting folder.
		if(pathdepth>=1){
			Music kari=new Music(this.getContext(),"..","..","folder", 0,"");
			musics.add(kari);
		}

		if ( files != null )
		{
			for (int i=0 ; i<files.length ; i++){
				File file = files[i];
				if( file.isDirectory() == true ){
					// listFiles builds each path as the folder path plus the name, so removing the
					// nowPath prefix leaves the bare folder name; nowPath + "pack" gives "pack".
					int indexkari=file.toString().indexOf(fileName);
					String foldername=file.toString().substring(indexkari+fileName.length());
					
					Music kari=new Music(this.getContext(),foldername,foldername,"folder", 0,"");
					musics.add(kari);
				}
			}
			
			for (int i=0 ; i<files.length ; i++){
				File file = files[i];
				
				// The suffix match is case-sensitive, so only lowercase "txt" files are read.
				if( getSuffix(file.toString()).equals("txt") == true ){
					try(FileInputStream is = new FileInputStream( file.toString() )){
					    // The hash is taken from a second stream, so `is` stays at the start of
					    // the file for reading the header lines.
					    String s = MD5.crypt(new FileInputStream(file.toString()));
					    // Chart files are decoded as windows-31j, Microsoft's variant of
					    // Shift_JIS.
					    InputStreamReader in = new InputStreamReader(is, "windows-31j"); 
					    BufferedReader br = new BufferedReader(in);
					    String line=br.readLine();
					    if(line!=null){
					    	String line2=br.readLine();
					    	String line3;
					    	if(line2!=null){
					    		line3=br.readLine();
					    		if(line3!=null){
					    			// A non-numeric level line makes parseInt throw, and the catch
					    			// below drops that file.
					    			Music kari=new Music(this.getContext(),line,file.toString(),line2,Integer.parseInt(line3),s);
					    			musics.add(kari);
					    		}
					    	}
					    }
					   
					}
					catch(Exception e){
					}
				}
			}

		}
	}
	

	/**
	 * Switches to screen next. Most branches only raise that screen's init flag for run();
	 * GAMEN_READY starts the game thread and audio engine, and GAMEN_PLAY parses the chart chosen
	 * in nowmusic. gamen is assigned last, so run() does not see the new screen before its setup
	 * is finished.
	 */
	public void Construct(int next,Context context)
	{
		// run() sets frameskip false again when the new screen's first bitmap or play state is
		// ready.
		frameskip=true;
		mRenderer.Construct(next);
		
		if(next==GAMEN_READY){
			// Root folder for charts and audio, inside external storage.
			nowPath = Environment.getExternalStorageDirectory() + "/jubeat_viewer/";
			pathdepth=0;
			errorcode=0;
			
			scrollprep=true;
			setFocusable(true);
			wakupen=new Paint();
			wakupen.setAntiAlias(true);
			wakupen.setStrokeWidth(1);
			wakupen.setStyle(Style.STROKE);
			wakupen.setColor(Color.WHITE);
			
			// Set before the thread starts, so that it does not run the screen it was left on.
			gamen=next;
			thread = new Thread(this);
			thread.start();
			
			
			// The audio engine is created once here; PrepareAudio later loads the track for each
			// play.
			this.CreateAudio();
		}
		else if(next==GAMEN_LIST){
			// init2 = 1 makes run() rescan the folder and reset paging; 2 would only redraw.
			init2=1;
			marker.clear();
			Resources r = context.getResources();
			// The markers are added in a fixed order, so markerpref values 0 to 6 select them in
			// that order.
			Bitmap kari = BitmapFactory.decodeResource(r,R.drawable.marker_f);
			marker.add(kari);
			
			kari = BitmapFactory.decodeResource(r,R.drawable.marker_sh);
			marker.add(kari);			
			
			kari = BitmapFactory.decodeResource(r,R.drawable.marker_c);
			marker.add(kari);
	
			kari = BitmapFactory.decodeResource(r,R.drawable.marker_r);
			marker.add(kari);			
			
			kari = BitmapFactory.decodeResource(r,R.drawable.marker_h);
			marker.add(kari);
			
			kari = BitmapFactory.decodeResource(r,R.drawable.marker_m);
			marker.add(kari);			
			
			kari = BitmapFactory.decodeResource(r,R.drawable.marker_y);
			marker.add(kari);
			
			rankLetter= BitmapFactory.decodeResource(r, R.drawable.rank);
			
		}
		else if(next==GAMEN_KAKUNIN){
			init3=1;
		}
		else if(next==GAMEN_PLAY)
		{
			// init = 1 asks run() for the full play setup (layout, audio load, first-note flags);
			// playReStart uses 2 to skip the layout and audio load.
			init=1;
			
			if(hideseekbar) {
				scrollprep=true;
			}
			else scrollprep=false;
			
			String fileName = nowmusic.filepath;
			
			// Body format: 2 is a plain grid where a circled number gives its beat within the
			// part; 1 is memo format, chosen by a #memo header; 3 is a memo block met inside a
			// format-2 chart, which switches back to 2 after that block. partnum starts at -1 so
			// that the first part becomes 0.
			int mode = 2;
			int gyou = 0;
			int partnum = -1;
			int i = 0,j = 0;
			notes = 0;
			int nextbpm;
			
			
			rand = new Random();
			rand.setSeed(System.currentTimeMillis());

			
			
			// The header holds title, audio name and level (the same lines ListRecall reads), then
			// any '/' comment lines, then the tempo and the offset. If the file ends before the
			// tempo, parseDouble(null) throws and the chart is marked invalid.
			try(FileInputStream is = new FileInputStream( fileName )){
			    InputStreamReader in = new InputStreamReader(is, "windows-31j"); 
			    BufferedReader br = new BufferedReader(in);
			    @SuppressWarnings("unused")
				String line = br.readLine();
				line = br.readLine();
				line = br.readLine();
				while(true){
					line = br.readLine();
					if(line==null || !(line.length() > 0 && line.charAt(0) == '/'))break;
				}
				bpm=Double.parseDouble(line);
				line = br.readLine();
				offset=Integer.parseInt(line);

				w=4;
				h=4;
				// Reads header directives: '/' lines are skipped, #memo selects memo format, and
				// #pw= and #ph= set the grid size. The first other line ends the loop and stays in
				// line as the first body line.
				while(true){
					line=br.readLine();
					if(line==null)break;
					boolean flag2 = true;
					
					if(line.length() > 0 && line.charAt(0) == '/')continue;
					if(line.equals("#memo") || line.equals("#memo1")){
						mode = 1;
						flag2 = false;
					}
					// Requires more than four characters, so a bare "#pw=" with no value is not
					// treated as a size directive.
					if(line.length() > 4){
						if(line.substring(0,4).equals("#pw=")){
							w=Integer.valueOf(line.substring(4));
							flag2 = false;
						}
						if(line.substring(0,4).equals("#ph=")){
							h=Integer.valueOf(line.substring(4));
							flag2 = false;
						}
					}
					if(flag2)break;
				}
					
				massdata=new Mass[w*h];
				for(i=0;i<w*h;i++){
					massdata[i]=new Mass();
				}
								
				// Per circled-number symbol 1 to 16 in memo format: rizumu1 is the row's beat base
				// (row*4), rizumu2 the slot within the rhythm text, rizumu3 the number of slots in
				// that row, and rizumu4 the hold length taken from a CN suffix.
				int[] rizumu1=new int[16];
				int[] rizumu2=new int[16];
				int[] rizumu3=new int[16];
				int[] rizumu4=new int[16];
				// dummy totals the beats dropped by NULL rows in finished blocks, and dummy2
				// collects them within the current block; timeoffset carries the timing correction
				// made by tempo changes.
				int dummy=0,dummy2=0;
				double timeoffset=0;
				
				
				
				// 譜面上の位置から実際のパネルへの割り当て
//				0 1 2 3
//				4 5 6 7
//				8 9 A B
//				C D E F
				int[] notesassign=new int[w*h];
				// Options 5 and 6 are quarter turns, which need a square grid, so on other grids
				// they fall back to the identity mapping.
				if(w!=h&&notesoption>=5&&notesoption<=6){
					notesoption=0;
				}
		    	// Mirrors columns: row i, column j goes to column w-1-j, so on 4 by 4 panel 0 maps
		    	// to 3 and 5 maps to 6.
		    	if(notesoption==1){
					for(i=0;i<h;i++){
						for(j=0;j<w;j++){
							notesassign[w*i + j]=(i+1)*w-j-1;
						}
					}
				}
		    	else if(notesoption==2){
					// Flips rows: row i goes to row h-1-i, so on 4 by 4 panel 0 maps to 12.
					for(i=0;i<h;i++){
						for(j=0;j<w;j++){
							notesassign[w*i + j]=(h-i-1)*w+j;
						}
					}
				}
		    	else if(notesoption==3){
		    		// Draws panel numbers without replacement, which gives a uniform random
		    		// permutation with no panel used twice.
		    		ArrayList<Integer> kari = new ArrayList<Integer>() ;
		    		for(i=0;i<w*h;i++){
		    			kari.add(Integer.valueOf(i));
		    		}
		    		for(i=0;i<w*h;i++){
		    			int kari2=rand.nextInt(w*h-i);
		    			notesassign[i]=kari.get(kari2);
		    			kari.remove(kari2);
		    		}
		    	}
		    	else if(notesoption==5){
					// Maps (row i, column j) to (row j, column w-1-i), a clockwise quarter turn:
					// on 4 by 4, 0 maps to 3 and 1 maps to 7.
					for(i=0;i<h;i++){
						for(j=0;j<w;j++){
							notesassign[w*i + j]=(j+1)*w-1-i;
						}
					}
				}
		    	else if(notesoption==6){
					// Maps (row i, column j) to (row h-1-j, column i), an anticlockwise quarter
					// turn: on 4 by 4, 0 maps to 12.
					for(i=0;i<h;i++){
						for(j=0;j<w;j++){
							notesassign[w*i + j]=w*(h-j-1)+i;
						}
					}
				}
				else if(notesoption==7){
					// Reverses panel order, a half turn: on 4 by 4, 0 maps to 15 and 5 maps to 10.
					for(i=0;i<w*h;i++){
						notesassign[i]=w*h-1-i;
					}
				}
		    	else if(notesoption==8){
		    		// Gives each column a randomly drawn target column and moves the whole column
		    		// there, keeping rows intact.
		    		ArrayList<Integer> kari = new ArrayList<Integer>() ;
		    		for(i=0;i<w;i++){
		    			kari.add(Integer.valueOf(i));
		    		}
		    		for(i=0;i<w;i++){
		    			int kari2 = rand.nextInt(w-i);
		    			for(j=0;j<w*h;j+=w){
		    				notesassign[i + j] = kari.get(kari2) + j;
		    			}
		    			kari.remove(kari2);
		    		}
		    	}
		    	else if(notesoption==9){
		    		// Gives each row a randomly drawn target row and moves the whole row there,
		    		// keeping columns intact.
		    		ArrayList<Integer> kari = new ArrayList<Integer>() ;
		    		for(i=0;i<h;i++){
		    			kari.add(Integer.valueOf(i));
		    		}
		    		for(i=0;i<h;i++){
		    			int kari2=rand.nextInt(h-i);
		    			for(j=0;j<w;j++){
		    				notesassign[w*i + j] = kari.get(kari2)*w + j;
		    			}
		    			kari.remove(kari2);
		    		}
		    	}
		    	else {
					// Identity mapping; option 4 starts from it and then replaces entries one note
					// at a time, so two notes may land on the same panel.
					for(i=0;i<w*h;i++){
						notesassign[i]=i;
					}
				}
				
				// Each pass takes one block: the current line as its header or marker, then the h
				// grid lines after it.
				while(true){
					try{
						while(true){
							if(!(line.length() > 0 && line.charAt(0) == '/'))break;
							line = br.readLine();
							if(line==null)break;
						}
						// In memo format a new part starts at the first row of each four-row
						// block.
						if(mode != 2) {
							if(gyou == 0) partnum++;
						}
						else{
							if(line.equals("#memo") || line.equals("#memo1")){
								mode = 3;
								partnum++;
							}
							else if(line.length() > 0 && line.charAt(0) == '-'){
								partnum++;
							}
						}
						// A tempo change adjusts timeoffset so that notes already placed keep
						// their times: from part 2 with dummy 0, going from 150 to 300 bpm adds
						// 32*900*(1/150-1/300) = 96. The number is parsed from the text after the
						// first two characters.
						if(line.indexOf("t=") != -1){
							nextbpm=Integer.valueOf(line.substring(2));
							timeoffset = timeoffset + (double)(partnum * 16 - dummy) * 900 * (1.0 / bpm - 1.0 / nextbpm);
							bpm = nextbpm;
						}
						// Reads the h grid lines; a null from end of file causes an exception in
						// the code below, which is caught and marks the chart invalid.
						String[] lines = new String[h];
						for(i=0;i<h;i++){
							lines[i]=br.readLine();
						}
						// Plain format: a circled number n at a grid position becomes a note at
						// beat partnum*16+n-1, so circled 3 in part 2 lands on beat 34, with 4
						// slots and no hold.
						if(mode == 2){
							for(int y=0;y<h;y++)
							{
								for(int x=0;x<w;x++){
									moji = lines[y].charAt(x);
									if(moji >= '\u2460' && moji <= '\u246f') {
										if(notesoption==4){
											notesassign[w*y + x]=rand.nextInt(w*h);
										}
										massdata[notesassign[w*y + x]].NotesSet(partnum*16+moji-0x2460,0,4,moji - 0x245f,bpm,false,timeoffset);
										notes++;
									}
								}
							}
						}
						else if(mode == 1 || mode == 3){
							// Memo format: each line has the grid on the left and a rhythm between
							// the first and last '|'. Rows are read one at a time until row 3, or
							// a line without '|', ends the block.
							while(true){
								int mae = lines[gyou].indexOf('|');
								int ato = lines[gyou].lastIndexOf('|');
								// A row containing NULL declares the rest of the block empty: the
								// beats of the remaining rows are added to dummy2 (from row 2,
								// (4-2)*4 = 8) and parsing jumps to the last row.
								if(lines[gyou].indexOf("NULL") != -1){
									dummy2=dummy2+(4-gyou) * 4;
									gyou = 3;
									mae = 0;
								}
								int nc = 0;
								int karicnf=0;
								// Each rhythm character is one slot, and a circled number records
								// its row, slot and the row's slot count.
								for(i = mae + 1;i < ato;i++){
									moji = lines[gyou].charAt(i);
									if(moji >= '\u2460' && moji <= '\u246f')
									{
										rizumu4[moji - 0x2460]=0;
										// A "CN" suffix marks a hold: the digits up to the next
										// fullwidth hyphen, or up to the closing '|', give the
										// hold length in beats.
										if(lines[gyou].charAt(i+1) == 'C' && lines[gyou].charAt(i+2) == 'N'){
											int cnend=lines[gyou].indexOf('\uff0d',i+3);
											if(cnend==-1) cnend=ato;
											rizumu4[moji - 0x2460]=Integer.valueOf(lines[gyou].substring(i+3,cnend));
											// Counts the suffix characters so they do not count as
											// slots: in "①CN12－" the suffix "CN12" adds 4, and the
											// loop then resumes on the hyphen.
											karicnf+=(cnend-i-1);
											i=cnend-1;
										}
										rizumu1[moji - 0x2460]=gyou*4;
										rizumu2[moji - 0x2460]=nc;
										rizumu3[moji - 0x2460]=ato - mae - 1;
									}
									nc++;
								}
								// With holds present the row's slot count is recomputed without
								// the suffix characters: "|①CN2－－－|" has 7 characters inside but
								// 7-3 = 4 slots.
								if(karicnf>0){
									for(i = mae + 1;i < ato;i++){
										moji = lines[gyou].charAt(i);
										if(moji >= '\u2460' && moji <= '\u246f')
										{
											if(lines[gyou].charAt(i+1) == 'C' && lines[gyou].charAt(i+2) == 'N'){
												int cnend=lines[gyou].indexOf('\uff0d',i+3);
												if(cnend==-1) cnend=ato;
												i=cnend-1;
											}
											rizumu3[moji - 0x2460]=ato - mae - 1-karicnf;
										}
									}
								}
								
								// Once the block's rhythm is complete, the grid is scanned. Note
								// times are partnum*16-dummy+rizumu1; for example part 3, row 2
								// and dummy 0 give 48+8 = 56, and the rhythm slot and slot count
								// go along with it.
								if(gyou == 3 || mae == -1){
									for(i=0;i<h;i++){
										int cn=0;
										for(j=0;j<w;j++){
											moji = lines[i].charAt(j+cn);
											
											// Digits 1 to 9 and letters A to F are hold starts:
											// each adds a start note and an end note rizumu4 beats
											// later, but only when that symbol has a CN length.
											// Each one also takes two characters of the grid line,
											// so cn shifts the later columns by one.
											if(moji >= '1' && moji <= '9'){
												// The fourth argument is the symbol's own number
												// when shownumber is 1 or less; otherwise it is the
												// row base plus slot plus 1.
												if(shownumber<=1){
													if(notesoption==4){
														notesassign[w*i + j]=rand.nextInt(w*h);
													}
													if(rizumu4[moji-'1']>0){
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - '1'],
															rizumu2[moji - '1'],rizumu3[moji - '1'],moji - '1' + 1,bpm,true,timeoffset);
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - '1'] + rizumu4[moji-'1'],
																rizumu2[moji - '1'],rizumu3[moji - '1'],moji - '1' + 1,bpm,false,timeoffset);
														notes++;
														notes++;
													}
												}
												else{
													if(notesoption==4){
														notesassign[w*i + j]=rand.nextInt(w*h);
													}
													if(rizumu4[moji-'1']>0){
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - '1'],
																rizumu2[moji - '1'],rizumu3[moji - '1'],rizumu1[moji - '1'] + rizumu2[moji - '1'] + 1,bpm,true,timeoffset);
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - '1'] + rizumu4[moji-'1'],
																rizumu2[moji - '1'],rizumu3[moji - '1'],rizumu1[moji - '1'] + rizumu2[moji - '1'] + 1,bpm,false,timeoffset);
														notes++;
														notes++;
													}
												}
												cn++;
											}
											else if(moji >= 'A' && moji <= 'F'){
												if(shownumber<=1){
													if(notesoption==4){
														notesassign[w*i + j]=rand.nextInt(w*h);
													}
													if(rizumu4[moji-'A' + 10]>0){
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - 'A' + 10],
																rizumu2[moji - 'A' + 10],rizumu3[moji - 'A' + 10],moji - 'A' + 10 + 1,bpm,true,timeoffset);
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - 'A' + 10] + rizumu4[moji-'A' + 10],
																rizumu2[moji - 'A' + 10],rizumu3[moji - 'A' + 10],moji - 'A' + 10 + 1,bpm,false,timeoffset);
														notes++;
														notes++;
													}
												}
												else{
													if(notesoption==4){
														notesassign[w*i + j]=rand.nextInt(w*h);
													}
													if(rizumu4[moji-'A' + 10]>0){
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - 'A' + 10],
																rizumu2[moji - 'A' + 10],rizumu3[moji - 'A' + 10],rizumu1[moji - 'A' + 10] + rizumu2[moji - 'A' + 10] + 1,bpm,true,timeoffset);
														massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - 'A' + 10] + rizumu4[moji-'A' + 10],								
																rizumu2[moji - 'A' + 10],rizumu3[moji - 'A' + 10],rizumu1[moji - 'A' + 10] + rizumu2[moji - 'A' + 10] + 1,bpm,false,timeoffset);
														notes++;
														notes++;
													}
												}
												cn++;
											}
											else if(moji >= '\u2460' && moji <= '\u246f')
											{
												if(shownumber<=1){
													if(notesoption==4){
														notesassign[w*i + j]=rand.nextInt(w*h);
													}
													massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - 0x2460],rizumu2[moji - 0x2460],rizumu3[moji - 0x2460],moji - 0x245f,bpm,false,timeoffset);
												}
												else{
													if(notesoption==4){
														notesassign[w*i + j]=rand.nextInt(w*h);
													}
													massdata[notesassign[w*i + j]].NotesSet(partnum*16-dummy + rizumu1[moji - 0x2460],rizumu2[moji - 0x2460],rizumu3[moji - 0x2460],
															rizumu1[moji - 0x2460] + rizumu2[moji - 0x2460] + 1,bpm,false,timeoffset);
												}
												notes++;
											}
										}
									}
									// After row 3 the block ends: the next block starts at row 0,
									// the NULL-skipped beats move into dummy, and a memo block
									// opened from plain format hands back to mode 2.
									if(mae != -1){
										if(gyou == 3){
											gyou = 0;
											if(dummy2>0){
												dummy=dummy+dummy2;
												dummy2=0;
											}
											if(mode == 3)mode = 2;
											break;
										}
										else gyou++;
									}
									break;
								}
								else gyou++;
							}
						}
						
						
					}
					catch(Exception e){
						errorcode=ERROR_INVALIDHUMEN;
						//知らないエラーを起こしたらこのチャートは許さない・・・
						//とりあえず不正な譜面として扱う
					}
					// The line after a block becomes the next block's header; end of file stops
					// the loop.
					line = br.readLine();
					if(line==null) break;
				}
				br.close();
				humenlength=(int)((partnum+1)*16*900/bpm);

			}
			catch(FileNotFoundException e){
				errorcode=ERROR_NOHUMEN;
			}
			catch(Exception e){
				// A header that does not parse, such as a tempo that is not a number.
				errorcode=ERROR_INVALIDHUMEN;
			}
			// A chart with no notes still divides by 1 in scoring instead of by zero.
			if(notes==0)notes=1;


			
		}
		else if(next==GAMEN_ERROR){
			init4=1;
		}
		else if(next==GAMEN_RESULT){
			init5=1;
		}
		
		
		gamen=next;
	}
	
	/**
	 * Thin wrapper over the native stop call, also used when playback ends.
	 */
	public void stopSound(){
		this.StopAudio();
	}
	
	public void destroySound(){
		this.DestroyAudio();
	}
	
	
	/**
	 * Nulling thread makes run() leave its loop after the current pass; the native engine is
	 * destroyed here.
	 */
	public void Destruct()
	{
		stopSound();
		destroySound();
		marker.clear();
		thread = null;
	}
	
	/**
	 * Restarts the loaded chart: panels are reset, and init = 2 makes run() redo the first-note
	 * flags, score, gauge and audio start without reparsing or reloading.
	 */
	public void playReStart(){
		for(int i=0;i<w*h;i++){
    		massdata[i].Reset();
    	}
    	init = 2;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

			mtsuu = event.getPointerCount();

			if(mtsuu>=1){
				touchAction = event.getAction();
				for(int i=0;i<mtsuu;i++){
					mtX[i]=event.getX(i);
					mtY[i]=event.getY(i);
				}
				// Removes the lifted pointer so that mtX/mtY keep only the pointers still down:
				// with 3 pointers and index 1 lifted, slot 1 takes the old slot 2 and mtsuu
				// becomes 2.
				int maskedAction=touchAction&MotionEvent.ACTION_MASK;
				if(maskedAction==MotionEvent.ACTION_POINTER_UP){
					index=touchAction&MotionEvent.ACTION_POINTER_INDEX_MASK;
					index>>=MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					for(int i=index;i<mtsuu-1;i++){
						mtX[i]=mtX[i+1];
						mtY[i]=mtY[i+1];
					}
					mtsuu--;
				}
				touchX = (int)mtX[0];
				touchY = (int)mtY[0];
				// Screen changes fire on ACTION_UP only when the previous event was a down or
				// move, because touchflag is updated after this check. List taps wait until the
				// game thread has rebuilt and drawn the list (init2 back at 0).
				if(gamen==GAMEN_RESULT&&touchflag&&touchAction==MotionEvent.ACTION_UP)
				{
					Construct(GAMEN_LIST,this.getContext());
				}
				else if(gamen==GAMEN_ERROR&&touchflag&&touchAction==MotionEvent.ACTION_UP){
					errorcode=0;
					Construct(GAMEN_LIST,this.getContext());
				}
				else if(gamen==GAMEN_LIST&&touchflag&&touchAction==MotionEvent.ACTION_UP&&init2==0){
					// Rows are 50 pixels tall; the tapped row plus the page offset gives the
					// entry, so with 10 per page, page 2 and touchY 130 it picks entry 2+10 = 12.
					if(touchY<50*nowonepage)
					{
						nowmusic=musics.get(touchY/50+(nowpage-1)*onepage);
						if(nowmusic.audiopath.equals("folder")){
							if(nowmusic.filepath.equals("..")){
								// Drops the last folder: for "/r/a/b/" the slash before the
								// trailing one is found, so the path becomes "/r/a/".
								nowPath=nowPath.substring(0, nowPath.lastIndexOf("/",nowPath.lastIndexOf("/")-1)+1);
								pathdepth--;
								
							}
							else{
								nowPath=nowPath+nowmusic.filepath+"/";
								pathdepth++;
							}
							init2=1;
						}
						else{
							Construct(GAMEN_KAKUNIN,this.getContext());
						}
					}
					else if(touchY>=50*onepage&&touchX<=windowyoko/3){
						if(nowpage>1){
							nowpage--;
							nowonepage=onepage;
							init2=2;
						}

					}
					else if(touchY>=50*onepage&&touchX>=windowyoko*2/3&&nowpage<pagesuu){
						nowpage++;
						if(nowpage==pagesuu) nowonepage=musicsuu-onepage*(pagesuu-1);
						else nowonepage=onepage;
						init2=2;
					}
				}
				else if(gamen==GAMEN_KAKUNIN&&touchflag&&touchAction==MotionEvent.ACTION_UP){
					// These hit boxes match the rectangles drawn on the confirm screen: with a
					// height of 800, (800-150)/13 = 50, so START spans y 200..450 and the back
					// button spans 500..750.
					if(touchX>=20&&touchX<=windowyoko-20&&touchY>=(windowtate-150)/13+150&&touchY<=(windowtate-150)*6/13+150){
						Construct(GAMEN_PLAY,this.getContext());
						
					}
					else if(touchX>=20&&touchX<=windowyoko-20&&touchY>=(windowtate-150)*7/13+150&&touchY<=(windowtate-150)*12/13+150){
						Construct(GAMEN_LIST,this.getContext());
					}
				}
				if(touchAction==MotionEvent.ACTION_DOWN||touchAction==MotionEvent.ACTION_MOVE){
					touchflag=true;
				}
				else{
					touchflag=false;
				}

				return true;
			}
			return false;




	}
	/**
	 * Same step up a folder as tapping the ".." entry, for callers outside the touch handler.
	 */
	public void KaisouUp(){
		nowPath=nowPath.substring(0, nowPath.lastIndexOf("/",nowPath.lastIndexOf("/")-1)+1);
		pathdepth--;
		init2=1;
	}
	
	/**
	 * The game thread: each pass handles the screen in gamen once, then sleeps 20 ms on the menu
	 * screens or paces itself to the audio clock during play.
	 */
	@Override
	public void run()
	{
		int p;





			while (thread != null) {
				switch (gamen) {
					case GAMEN_READY:
						// Polls the renderer every 20 ms and moves to the song list once it
						// reports ready.
						if(mRenderer.GetReady()){
							Construct(GAMEN_LIST,this.getContext());
						}
						try{
							Thread.sleep(20);
						}
						catch(Exception e){
						}
						break;
					case GAMEN_LIST:
						if(init2>=1){
	
							// init2 = 1 rescans and resets paging to page 1; 2 keeps the page and
							// only redraws.
							if(init2==1){
								ListRecall();
	
								windowtate=getHeight();
								windowyoko=getWidth();
	
								musicsuu=musics.size();
								// Leaves two 50-pixel rows for the page controls: a height of 1000
								// gives 18 rows per page.
								onepage=windowtate/50-2;
								nowpage=1;//1始まり
								// Rounds the page count up: 37 entries at 18 per page give 3
								// pages; an empty folder gives 0 pages and 0 rows.
								pagesuu=musicsuu/onepage;
								if(musicsuu%onepage!=0)pagesuu++;
								if(pagesuu>=2) nowonepage=onepage;
								else nowonepage=musicsuu;
							}
							karibmp=Bitmap.createBitmap(JubeatRenderer.getsize(windowyoko), JubeatRenderer.getsize(windowtate), Bitmap.Config.ARGB_8888);
	
							canvas.setBitmap(karibmp);
							canvas.drawARGB(0,0,0,0);
	
							paint=new Paint();
							paint.setAntiAlias(true);
							paint.setTextSize(40f);
							// Errors left by file handling are shown over the first row of the
							// list.
							if(errorcode==ERROR_INOUT){
								paint.setColor(Color.RED);
								canvas.drawText("ファイル入出力エラー",0,45,paint);
								paint.setColor(Color.BLACK);
							}
							else if(errorcode==ERROR_NOINDEX)
							{
								paint.setColor(Color.RED);
								canvas.drawText("インデックスを開けませんでした",0,45,paint);
								paint.setColor(Color.BLACK);
							}
							else if(errorcode==ERROR_UNEXPECTED)
							{
								paint.setColor(Color.RED);
								canvas.drawText("予期せぬエラーが発生しました",0,45,paint);
								paint.setColor(Color.BLACK);
							}
							// Folders are drawn in blue at x 0; songs start at x 50 to leave room
							// for the rank icon.
							for(int i=0;i<nowonepage;i++){
								if(musics.get(i+(nowpage-1)*onepage).audiopath.equals("folder")){
									paint.setColor(Color.BLUE);
									canvas.drawText(musics.get(i+(nowpage-1)*onepage).name,0,i*50+45,paint);
									paint.setColor(Color.BLACK);
								}
								else
									canvas.drawText(musics.get(i+(nowpage-1)*onepage).name,50,i*50+45,paint);
							}

							paint.setTextAlign(Align.CENTER);
							paint.setTextSize(32f);
							canvas.drawText(Integer.toString(nowpage)+"/"+Integer.toString(pagesuu) , windowyoko/2 , onepage*50 + 65 , paint);
							paint.setTextAlign(Align.CENTER);
							paint.setTextSize(40f);
							canvas.drawText("＜", windowyoko/6, onepage*50+60, paint);
							paint.setTextAlign(Align.CENTER);
							paint.setTextSize(40f);
							canvas.drawText("＞", windowyoko*5/6,onepage*50+60, paint);
	
							paint=new Paint();
							paint.setStyle(Style.STROKE);
							paint.setStrokeWidth(2f);
							paint.setColor(Color.BLACK);
							path=new Path();
							// Rebuilt with one entry per visible row in order: -1 for a folder,
							// otherwise 0 to 4 for the best clear, with full combo ranked highest.
							mRenderer.clearlight2.clear();
							for(int i=1;i<=nowonepage;i++){
								path.moveTo(0, 50*i);
								path.lineTo(windowyoko, 50*i);
								canvas.drawPath(path, paint);
								if(!musics.get(i-1+(nowpage-1)*onepage).audiopath.equals("folder")){
									path.moveTo(windowyoko-15,50*(i-1));
									path.lineTo(windowyoko-15,50*i);
									canvas.drawPath(path, paint);
									path.moveTo(50,50*(i-1));
									path.lineTo(50,50*i);
									canvas.drawPath(path, paint);
									Music km=musics.get(i-1+(nowpage-1)*onepage);
									// Picks the icon column from the best score, so 960000 gives
									// column 2; a best score of -1, meaning no record, leaves sr
									// at -1 and no icon is drawn.
									int sr=-1;
									if(km.score.bestscore>=1000000)sr=0;
									else if(km.score.bestscore>=980000)sr=1;
									else if(km.score.bestscore>=950000)sr=2;
									else if(km.score.bestscore>=900000)sr=3;
									else if(km.score.bestscore>=850000)sr=4;
									else if(km.score.bestscore>=800000)sr=5;
									else if(km.score.bestscore>=700000)sr=6;
									else if(km.score.bestscore>=500000)sr=7;
									else if(km.score.bestscore>=0)sr=8;
									if(sr>=0){
										src=new Rect(sr*50,0,sr*50+50,50);
										dst=new Rect(0,50*(i-1),50,50*i);
										canvas.drawBitmap(rankLetter,src , dst, null);
									}
									if(km.score.fullcombo){
										mRenderer.clearlight2.add(4);
									}
									else if(km.score.iidxexhard){
										mRenderer.clearlight2.add(3);
									}
									else if(km.score.iidxhard){
										mRenderer.clearlight2.add(2);
									}
									else if(km.score.iidxnormal){
										mRenderer.clearlight2.add(1);
									}
									else mRenderer.clearlight2.add(0);
								}
								else mRenderer.clearlight2.add(-1);
	
							}
							path.moveTo(0, onepage*50);
							path.lineTo(windowyoko, onepage*50);
							canvas.drawPath(path, paint);
							path.moveTo(windowyoko/3, onepage*50);
							path.lineTo(windowyoko/3, windowtate);
							canvas.drawPath(path, paint);
							path.moveTo(windowyoko*2/3, onepage*50);
							path.lineTo(windowyoko*2/3, windowtate);
							canvas.drawPath(path, paint);
	
							// Hands the finished bitmap to the renderer; init2 = 0 then stops
							// further redraws until a tap or page change asks for one.
							mRenderer.BmpSet(karibmp);
							mRenderer.InitSet(2);
	
							init2=0;
							frameskip=false;
						}
						
						// While a finger is down or moving, the renderer highlights the row or
						// page button under it; otherwise cursor[0] = -1 hides the highlight.
						if(touchAction==MotionEvent.ACTION_MOVE||touchAction==MotionEvent.ACTION_DOWN){
	
							if(touchY<50*nowonepage)
							{
								int cy=touchY/50;
								mRenderer.CursorSet(0, cy*50, windowyoko, (cy+1)*50);
							}
							else if(touchY>=50*onepage&&touchX<=windowyoko/3){
								mRenderer.CursorSet(0, 50*onepage, windowyoko/3, windowtate);
							}
							else if(touchY>=50*onepage&&touchX>=windowyoko*2/3){
								mRenderer.CursorSet(windowyoko*2/3, 50*onepage, windowyoko, windowtate);
							}
							else{
								mRenderer.cursor[0]=-1;
							}
						}
						else {
							mRenderer.cursor[0]=-1;
						}
						try{
							Thread.sleep(20);
						}
						catch(Exception e){
						}
						break;
					case GAMEN_KAKUNIN:
						if(init3 == 1)
						{
							karibmp=Bitmap.createBitmap(JubeatRenderer.getsize(windowyoko), JubeatRenderer.getsize(windowtate), Bitmap.Config.ARGB_8888);
							canvas.setBitmap(karibmp);
							canvas.drawARGB(0,0,0,0);

							paint=new Paint();
							paint.setAntiAlias(true);
							paint.setTextSize(40f);
							paint.setTextAlign(Align.CENTER);
							canvas.drawText(nowmusic.name,windowyoko/2,50,paint);
							canvas.drawText("LEVEL:"+nowmusic.difficulty,windowyoko/2,100,paint);
							
							if(nowmusic.score.bestscore==-1){
								canvas.drawText("BEST SCORE: - ", windowyoko/2 , 150 , paint);
							}
							else {
								canvas.drawText("BEST SCORE:"+nowmusic.score.bestscore, windowyoko/2 , 150 , paint);
							}

							// Each button's label is sized to 3/13 of the area below the 150-pixel
							// header, matching the box heights.
							paint.setTextSize((windowtate-150)*3/13);
							paint.setTextAlign(Align.CENTER);
							canvas.drawText("START", windowyoko/2, (windowtate-150)*5/13 + 135, paint);
							canvas.drawText("戻る", windowyoko/2, (windowtate-150)*11/13 + 135, paint);
							paint.setStyle(Style.STROKE);
							paint.setColor(Color.BLACK);
							paint.setStrokeWidth(2f);
							canvas.drawRect(new Rect(20,(windowtate-150)/13+150,windowyoko-20,(windowtate-150)*6/13+150),paint);
							paint.setStyle(Style.STROKE);
							paint.setColor(Color.BLACK);
							paint.setStrokeWidth(2f);
							canvas.drawRect(new Rect(20,(windowtate-150)*7/13+150,windowyoko-20,(windowtate-150)*12/13+150),paint);
							
							//karibmpをcanvasにして書き込み
							mRenderer.BmpSet(karibmp);
							mRenderer.InitSet(2);
							init3 = 0;
							frameskip=false;
						}
						if(touchAction==MotionEvent.ACTION_MOVE||touchAction==MotionEvent.ACTION_DOWN){
							if(touchX>=20&&touchX<=windowyoko-20&&touchY>=(windowtate-150)/13+150&&touchY<=(windowtate-150)*6/13+150){
								mRenderer.CursorSet(20, (windowtate-150)/13+150, windowyoko-20, (windowtate-150)*6/13+150);
							}
							else if(touchX>=20&&touchX<=windowyoko-20&&touchY>=(windowtate-150)*7/13+150&&touchY<=(windowtate-150)*12/13+150){
								mRenderer.CursorSet(20, (windowtate-150)*7/13+150, windowyoko-20, (windowtate-150)*12/13+150);
							}
							else {
								mRenderer.cursor[0]=-1;
							}
						}
						else
						{
							mRenderer.cursor[0]=-1;
						}
						try{
							Thread.sleep(20);
						}
						catch(Exception e){
						}
						break;
					case GAMEN_PLAY :{
						if(this.init == 1 || this.init == 2){
							int karifirst;
							if(init == 1){
								// The area grows by margin on each side, and the panel size fits
								// the tighter dimension: 1080 by 1920 with a 4 by 4 grid gives
								// 1920*4 > 1080*4, so wakusize = 1080/4 = 270.
								windowtate=getHeight()+margin*2;
								windowyoko=getWidth()+margin*2;
								if(windowtate*w>windowyoko*h){
									wakusize=windowyoko/w;
								}
								else{
									wakusize=windowtate/h;
								}
								thisframein.clear();
								thisframeout.clear();
								
								// Centres the grid in the enlarged area, then shifts it back by
								// margin into view coordinates; with no margin, 1080 wide and
								// wakusize 270, uex = 0 and sitax = 1080.
								uex = windowyoko/2 - wakusize*w/2 - margin;
								uey = windowtate/2 - wakusize*h/2 - margin;
								sitax = windowyoko/2 + wakusize*w/2 - margin;
								sitay = windowtate/2 + wakusize*h/2 - margin;
								
								mRenderer.uex=uex;
								mRenderer.uey=uey;
								mRenderer.sitax=sitax;
								mRenderer.sitay=sitay;
								mRenderer.w=w;
								mRenderer.h=h;
								mRenderer.wakusize=wakusize;
								
								mRenderer.marker=marker.get(markerpref);
								
								mRenderer.panel2=new int[w*h];
								mRenderer.touch2=new boolean[w*h];
								touch = new boolean[w*h];
								oldtouch = new boolean[w*h];
								mRenderer.zures2=new int[w*h];
								
								mRenderer.gageoption=gageoption;
								mRenderer.musicname=nowmusic.name;
								mRenderer.fontsize=fontsize;
								mRenderer.zurehyouji=zurehyouji;
								mRenderer.counthyouji=showframecount;
								if(shownumber>=1) mRenderer.shownumber=true;
								else mRenderer.shownumber=false;
		
								
								mRenderer.count2=0;
								
												
								
								for(int i=0;i<20;i++){
									zurehyoujicount[i]=0;
								}
								
	
								// The audio file named in the chart is looked up in the folder
								// currently listed.
								PrepareAudio(nowPath+nowmusic.audiopath,playbackrate);
								
								// A chart or audio error switches to the error screen, and
								// continue re-enters the loop, which now dispatches on
								// GAMEN_ERROR.
								if(errorcode==ERROR_NOMUSIC||errorcode==ERROR_INVALIDHUMEN||errorcode==ERROR_NOHUMEN){
									Construct(GAMEN_ERROR,this.getContext());
									continue;
								}
							}
	
							// Finds the earliest first note over all panels: -2 means none found
							// yet, and -1 from FirstNote means the panel has no notes.
							karifirst=-2;
							for(int i=0;i<h;i++){
			                    for(int j=0;j<w;j++){
			                        int karifirst2=massdata[w*i+j].FirstNote();
			                        if(karifirst2!=-1){
			                            if(karifirst==-2){
			                                karifirst=karifirst2;
			                            }
			                            else if(karifirst>karifirst2){
			                                karifirst=karifirst2;
			                            }
			                        }
			                    }
			                }
							kokokaraflag=new boolean[w*h];
			                for(int i=0;i<h;i++){
			                    for(int j=0;j<w;j++){
			                        int karifirst2=massdata[w*i+j].FirstNote();
			                        if(karifirst==karifirst2){
			                            kokokaraflag[w*i+j]=true;
			                        }
			                        else kokokaraflag[w*i+j]=false;
			                    }
							}
							
							while(!scrollprep){
								try{
									Thread.sleep(10);
								}
								catch(Exception e){
								}							
							}
							
							count = 0;
							countmaster = 0;
							// Only the normal rate counts as a valid run for saving.
							if(playbackrate==1000)valid=true;
							else valid=false;
		
							score = 0;
							for(int i=0;i<4;i++){
								hanteicount[i]=0;
							}
							if(gageoption==0){
								bonus=0;
							}
							else if(gageoption==1){
								bonus=1100;
								// See onegage: 500 notes give 33 gauge per perfect or great.
								onegage=(int)(380.25/(0.01*notes+6.5));
							}
							else if(gageoption>=2){
								bonus=5000;
								hardfailed=false;
							}
							
							combo=0;
							pause = false;
							
							// Audio starts after count is reset to 0, so frame 0 lines up with
							// audio time 0 for the pacing below.
							this.AudioPlayStart();
							
							mRenderer.InitSet(2);
							init = 0;
							frameskip=false;
						}
						
						// Judgements give at most 900000: 100 notes, all perfect, give
						// 1000000*0.9. Under gageoption 0 the result screen adds up to 100000 from
						// the gauge.
						score=(int)((int)((1*hanteicount[0]+0.7*hanteicount[1]+0.4*hanteicount[2]+0.1*hanteicount[3])*1000000/notes)*0.9);
						mRenderer.score2=score;
						mRenderer.combo2=combo;
						mRenderer.shatter=bonus;
						
						for(int i=0;i<20;i++){
							cursorx[i]=-1;
							cursory[i]=-1;
						}
						oldflag=infieldflag;
						infieldflag=false;
		
						// Keeps last frame's touches, so that a panel touched last frame but not
						// now counts as a release.
						for(int i=0;i<h;i++){
							for(int j=0;j<w;j++){
								oldtouch[w*i+j]=touch[w*i+j];
								touch[w*i+j]=false;
							}
						}
						touchAction2=touchAction;
						
						// Only down, move and pointer down/up events map pointers to panels; after
						// ACTION_UP no panel reads as touched.
						if((touchAction2&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN || (touchAction2&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP
								||touchAction2==MotionEvent.ACTION_MOVE||touchAction2==MotionEvent.ACTION_DOWN){
							for(int i=0;i<mtsuu;i++){
								// Converts a pointer to a panel: with uex 0 and wakusize 270, x =
								// 600 falls in column 2.
								if(mtX[i]>=uex&&mtX[i]<sitax&&mtY[i]>=uey&&mtY[i]<sitay){
									cursorx[i]=(int)((mtX[i]-uex)/wakusize);
									cursory[i]=(int)((mtY[i]-uey)/wakusize);
									touch[cursory[i]*w+cursorx[i]]=true;
									infieldflag=true;
								}
							}
						}
						mRenderer.touch2 = touch ;
						// Records the frame on which a finger first enters the grid.
						if(infieldflag) {
							if(!oldflag) {
								mRenderer.count2=count;
							}
						}
		
						for(int i=0;i<h;i++){
							for(int j=0;j<w;j++){
								// Draw returns a state code for this panel at the shifted time.
								// The branches below use it to choose release judging, touch
								// judging, the miss penalty and what the renderer shows.
								int subc=massdata[w*i+j].Draw(count-offset-this.offset2);
								int nnum=massdata[w*i+j].getNum();
								mRenderer.zures2[w*i+j]=-99;
								mRenderer.panel2[w*i+j]=-1;
								
								if(kokokaraflag[w*i+j]){
									if(subc==-1) {
										mRenderer.panel2[w*i+j]=-100;
									}
									else if(subc==0||subc == -110||subc == -160) {
										kokokaraflag[w*i+j]=false;
									}
								}
								
								// These states are judged when the finger leaves the panel this
								// frame, not when it touches.
								if(subc<=-160||subc==-109){
									if(!touch[w*i+j]&&oldtouch[w*i+j])
									{
										hantei = massdata[w*i+j].Hantei(count - offset - this.offset2);
										zurekari = massdata[w*i+j].zure;
										if(zurekari>=-8&&zurekari<=8) zurehyoujicount[zurekari+8]++;
										ScoreAdd();
									}
								}
								
								// Each pointer on this panel triggers a separate Hantei call and
								// ScoreAdd.
								if(subc>=0||(subc<=-110&&subc>=-159)){
									if(infieldflag){
										for(int k=0;k<mtsuu;k++){
											hantei=-1;
	
											if(cursorx[k]==j&&cursory[k]==i)
											{
												hantei = massdata[w*i+j].Hantei(count-offset-this.offset2);
												zurekari = massdata[w*i+j].zure;//最終的にヒットした時のズレを格納
												
												if(zurekari>=-8&&zurekari<=8) zurehyoujicount[zurekari+8]++;
												
												ScoreAdd();
											}
										}
									}
								}
								
								// These states reset combo and cut the gauge by the option's
								// penalty: under gageoption 2, bonus 2000 drops to 1550 and bonus
								// 1400 drops to 1175.
								if(subc==49||subc == -159||subc == -209){
									if(gageoption==0)
									{
										bonus-=(8192/notes);
										if(bonus<0) bonus=0;
									}
									
									else if(gageoption==1)
									{
										bonus-=300;
										if(bonus<100) bonus=100;
									}
									else if(gageoption==2)
									{
										if(bonus<=1500) bonus-=225;
										else bonus-=450;
										if(bonus<0)
										{
											bonus=0;
											hardfailed=true;
										}
									}
									else if(gageoption==3)
									{
										bonus-=900;
										if(bonus<0)
										{
											bonus=0;
											hardfailed=true;
										}
									}
		
									combo=0;
								}
								
								// Non-negative states show frame subc/2; with shownumber on,
								// states 22 to 34 also show the note's number offset by 31.
								if(subc>=0){
									mRenderer.panel2[w*i+j]=subc/2;
									
									if(shownumber>=1&&subc>=22&&subc<=34){
										mRenderer.zures2[w*i+j]=nnum+31;
									}
								}
								else if(subc<=-11&&subc>=-85){
									mRenderer.panel2[w*i+j]=subc;
									
									if(zurehyouji==2) mRenderer.zures2[w*i+j]=massdata[w*i+j].zure;//ノートが消えかけの時のズレを格納
								}
								else if(subc<=-109&&subc>=-209) {
									mRenderer.panel2[w*i+j]=subc;
								}
								
							}
						}
						try{
							int gat=this.GetAudioTime();
							// GetAudioTime returns -12345 when playback has ended. That value
							// leaves play for the result screen, unless 戻る has left play already.
							if(gat==-12345){
								stopSound();
								if(gamen==GAMEN_PLAY) Construct(GAMEN_RESULT,this.getContext());
							}
							else{
								// Milliseconds until frame count+1 is due at 16.67 ms per frame:
								// count 59 with the audio at 990 gives 1000-990 = 10 ms of sleep;
								// when late, the frame runs at once with frameskip set.
								p=(int) (16.66666666 * (count+1)-gat);
								if(p<=0) frameskip=true;
								
							else {
									frameskip=false;
									touchseigyo=false;
									Thread.sleep(p);
									touchseigyo=true;
							}
							}
						}
						catch(Exception ignored){
						}
						// count stops while paused, but countmaster counts every frame.
						if(!pause) count++;
						countmaster++;
						break;
						}
					case GAMEN_RESULT :
						if(init5 == 1){
							if(gageoption==0){
								// Adds the gauge to the judgement score: a full gauge of 1024 adds
								// 1024*100000/1024 = 100000, and the total replaces the best score
								// only when it is higher.
								score=(int)((int)((1*hanteicount[0]+0.7*hanteicount[1]+0.4*hanteicount[2]+0.1*hanteicount[3])*1000000/notes)*0.9);
								score+=(int)(bonus*100000/1024.0);
								if(score>nowmusic.score.bestscore)nowmusic.score.bestscore=score;
							}
							else if(gageoption==1||gageoption==2||gageoption==3){
								// Other gauges add up to 100000 from a gauge of 5000 to the score
								// from the last play frame.
								score+=(int)(bonus*100000/5000.0);
								int djl=0;
								// Nine times the score of 2 per perfect and 1 per great, checked
								// against multiples of notes: 100 notes with 80 perfect and 20
								// great give 1620, which reaches 1600 for level 7.
								int exs=(hanteicount[0]*2+hanteicount[1])*9;
								if(exs>=notes*16) djl=7;
								else if(exs>=notes*14) djl=6;
								else if(exs>=notes*12) djl=5;
								else if(exs>=notes*10) djl=4;
								else if(exs>=notes*8) djl=3;
								else if(exs>=notes*6) djl=2;
								else if(exs>=notes*4) djl=1;
								if(djl>nowmusic.score.iidxrank)nowmusic.score.iidxrank=djl;
								if(gageoption==1&&bonus>=4000)nowmusic.score.iidxnormal=true;
								else if(gageoption==2&&bonus>0)nowmusic.score.iidxhard=true;
								else if(gageoption==3&&bonus>0)nowmusic.score.iidxexhard=true;
								}
							// A full combo means the final combo equals the note count, so a hold
							// has to keep the combo through both of its notes.
							if(notes==combo) 
							{
								nowmusic.score.fullcombo=true;
							}
							if(valid){
								nowmusic.Save(this.getContext());
							}

							karibmp=Bitmap.createBitmap(JubeatRenderer.getsize(windowyoko), JubeatRenderer.getsize(windowtate), Bitmap.Config.ARGB_8888);
							canvas.setBitmap(karibmp);
							canvas.drawARGB(0,0,0,0);

							paint=new Paint();
							paint.setAntiAlias(true);
							paint.setTextSize(40f);
							paint.setTextAlign(Align.CENTER);
							canvas.drawText(nowmusic.name,(uex+sitax)/2,50,paint);
							
							paint.setTypeface(Typeface.MONOSPACE);
							canvas.drawText("SCORE:"+score, (uex+sitax)/2 , 120 , paint);
							// Clear rule: a score of 700000 or more under gageoption 0, a gauge of
							// 4000 or more under 1, or a gauge above 0 under 2 and 3.
							if((gageoption==0&&score>=700000)||(gageoption==1&&bonus>=4000)||(gageoption>=2&&bonus>0)){
								paint.setTextSize(60f);
								paint.setColor(Color.BLUE);
								canvas.drawText("CLEARED!",(uex+sitax)/2, 180, paint);
							}
							else {
								paint.setTextSize(60f);
								paint.setColor(Color.RED);
								canvas.drawText("FAILED",(uex+sitax)/2, 180, paint);
							}
		
							int sr=-1;
							int col=0;
							String moji="";
							
							// Picks the rank text and its colour from the score; exactly 1000000
							// shows EXCELLENT.
							if(score==1000000){
								sr=8;
								col=Color.rgb(255,242,0);
								moji="EXCELLENT";
							}
							else if(score>=980000){
								sr=0;
								col=Color.rgb(255,242,0);
								moji="SSS";
							}
							else if(score>=950000){
								sr=1;
								col=Color.rgb(255,242,0);
								moji="SS";
							}
							else if(score>=900000){
								sr=2;
								col=Color.rgb(255,242,0);
								moji="Ｓ";
							}
							else if(score>=850000){
								sr=3;
								col=Color.rgb(255,201,14);
								moji="Ａ";
							}
							else if(score>=800000){
								sr=4;
								col=Color.rgb(255,127,39);
								moji="Ｂ";
							}
							else if(score>=700000){
								sr=5;
								col=Color.rgb(63,72,204);
								moji="Ｃ";
							}
							else if(score>=500000){
								sr=6;
								col=Color.rgb(237,28,36);
								moji="Ｄ";
							}
							else if(score>=0)
							{
								sr=7;
								col=Color.rgb(195,195,195);
								moji="Ｅ";
							}
		
							
							// The large rank text is drawn only under gageoption 0.
							if(gageoption!=0)sr=-1;
							
							
							if(sr>=0){
								paint.setTextSize(180f);
								paint.setAntiAlias(true);
								paint.setStrokeWidth(2);
								paint.setColor(Color.BLACK);
								paint.setStyle(Style.STROKE);
								canvas.drawText(moji,(uex+sitax)/2,380,paint);
								paint.setStrokeWidth(0);
								paint.setColor(col);
								paint.setStyle(Style.FILL);
								canvas.drawText(moji,(uex+sitax)/2,380,paint);
							}
							if(notes==combo){
								paint.setTextSize(60f);
								paint.setAntiAlias(true);
								paint.setStrokeWidth(2);
								paint.setColor(Color.BLACK);
								paint.setStyle(Style.STROKE);
								canvas.drawText("FULL COMBO", (uex+sitax)/2, 440, paint);
								paint.setStrokeWidth(0);
								paint.setColor(col);
								paint.setStyle(Style.FILL);
								canvas.drawText("FULL COMBO", (uex+sitax)/2, 440, paint);
							}
							paint.setColor(Color.BLACK);
							paint.setTextAlign(Align.LEFT);
							paint.setTextSize(20f);
							canvas.drawText("PERFECT:"+hanteicount[0], 0 , 430 , paint);
							canvas.drawText("GREAT  :"+hanteicount[1], 0 , 460 , paint);
							canvas.drawText("GOOD   :"+hanteicount[2], 0 , 490 , paint);
							canvas.drawText("BAD    :"+hanteicount[3], 0 , 520 , paint);
							
							// Prints the offset histogram from -8 to 8, one line each, below the
							// judgement counts.
							if(zurehyouji>=1)
							{
								for(int i=0;i<17;i++){
									canvas.drawText((i-8)+":"+zurehyoujicount[i], 0 , 550+30*i , paint);
								}
							}



							mRenderer.BmpSet(karibmp);
							mRenderer.InitSet(2);
							init5 = 0;
							frameskip=false;
						}
						
						try{
							Thread.sleep(20);
						}
						catch(Exception e){
						}
						break;
					case GAMEN_ERROR:
						// Shows the chart or audio error set during play setup; tapping returns to
						// the list.
						if(init4==1){
							karibmp=Bitmap.createBitmap(JubeatRenderer.getsize(windowyoko), JubeatRenderer.getsize(windowtate), Bitmap.Config.ARGB_8888);
							canvas.setBitmap(karibmp);
							canvas.drawARGB(0,0,0,0);

							paint=new Paint();
							paint.setAntiAlias(true);
							paint.setTextSize(40f);
							paint.setColor(Color.RED);
							if(errorcode==ERROR_INVALIDHUMEN){
								canvas.drawText("譜面の形式が不適切です",0,45,paint);
							}
							else if(errorcode==ERROR_NOHUMEN){
								canvas.drawText("譜面が存在しません",0,45,paint);
							}
							else if(errorcode==ERROR_NOMUSIC){
								canvas.drawText("楽曲ファイルが存在しません",0,45,paint);
							}

							mRenderer.BmpSet(karibmp);
							mRenderer.InitSet(2);
							init4 = 0;
							frameskip=false;
						}
						try
						{
							Thread.sleep(20);
						}
						catch(Exception e)
						{
						}
						break;
					default:
						break;
				} 
			}
	}
	/**
	 * Applies the judgement in hantei: 1 to 4 add to the counts, 1 to 3 extend the combo, and 4 or
	 * 5 reset it. The gauge then moves by gageoption: under 0 with 500 notes, a perfect adds
	 * 2048/500 = 4, a good adds 2 and a miss takes 16, clamped to 0..1024.
	 */
	public void ScoreAdd(){
		if (hantei >= 1&&hantei<=4) hanteicount[hantei - 1]++;
		if (hantei >= 1&&hantei<=3) combo++;
		else if (hantei == 4 || hantei == 5) combo = 0;
		if (gageoption == 0)
		{
			
			if (hantei == 1 || hantei == 2)
			{
				bonus += (2048 / notes);
			}
			else if (hantei == 3)
			{
				bonus += (1024 / notes);
			}
			else if (hantei == 4 || hantei == 5)
			
			{
				bonus -= (8192 / notes);
			}
			if (bonus < 0) bonus = 0;
			else if (bonus > 1024) bonus = 1024;
		}
		else if (gageoption == 1)
		{
			if (hantei == 1 || hantei == 2)
			{
				bonus += onegage;
			}
			else if (hantei == 3)
			{
				bonus += onegage / 2;
			}
			else if (hantei == 4 || hantei == 5)

			{
				// Under gageoption 1 a bad or miss costs a flat 100, clamped to 0..5000.
				bonus -= 100;
			}
			if (bonus < 0) bonus = 0;
			else if (bonus > 5000) bonus = 5000;
		}
		else if (gageoption == 2)
		{
			if (!hardfailed)
			{
				if (hantei == 1 || hantei == 2)
				{
					bonus += 8;
				}
				else if (hantei == 3)
				{
					bonus += 0;
				}
				else if (hantei == 4 || hantei == 5)

				{
					// Under gageoption 2 the penalty halves once the gauge is at 1500 or below;
					// dropping below 0 fails the run.
					if (bonus <= 1500) bonus -= 125;
					else bonus -= 250;
				}
				if (bonus < 0)
				{
					bonus = 0;
					hardfailed = true;
				}
				else if (bonus > 5000) bonus = 5000;
			}
		}
		else if (gageoption == 3)
		{
			if (!hardfailed)
			{
				if (hantei == 1 || hantei == 2)
				{
					bonus += 8;
				}
				else if (hantei == 3)
				{
					bonus += 0;
				}
				else if (hantei == 4 || hantei == 5)

				{
					// Under gageoption 3 each bad or miss costs 500, so ten in a row from full
					// empty the gauge and fail the run.
					bonus -= 500;
				}
				if (bonus < 0)
				{
					bonus = 0;
					hardfailed = true;
				}
				else if (bonus > 5000) bonus = 5000;
			}
		}
	}
	
	/**
	 * Native audio calls from the library loaded above; GetAudioTime drives play pacing and
	 * returns -12345 when the track has ended.
	 */
	public native void CreateAudio();
	public native void PrepareAudio(String path, int rate);
	public native void AudioPlayStart();
	public native int  GetAudioTime();
	public native void StopAudio();
	public native void DestroyAudio();



}
