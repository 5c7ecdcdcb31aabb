/*
 * Draws each screen of a rhythm game with OpenGL ES 1.0, picking the screen from gamen and a
 * texture state from init. Construct sets the screen and puts init at 1, which leaves frames
 * cleared but empty; once init is 2, the next onDrawFrame deletes the old textures, uploads new
 * ones from bitmaps and the public fields, and sets init to 0, after which every frame draws that
 * screen. Other code writes the public fields such as panel2, touch2, zures2, score2 and combo2,
 * and the play screen reads them each frame. Positions are given in screen pixels and converted by
 * the New* helpers to 16.16 fixed point for the orthographic view that onSurfaceChanged sets up.
 */
package calmerel.jubeat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JubeatRenderer implements GLSurfaceView.Renderer {

	/**
	 * Current screen, one of the JubeatView.GAMEN_* values, set only by Construct.
	 */
	int gamen;
	float ratio;
	/**
	 * Texture state: 2 rebuilds the textures on the next frame and then becomes 0, 0 draws, and
	 * any other value (Construct sets 1) draws nothing past the clear.
	 */
	int init;
	int windowyoko,windowtate;
	public Bitmap marker;
	private Square mSquare = new Square();
	Paint paint = new Paint();
	Path path = new Path();
	public int fontsize;
	public int wakusize;
	public int w,h;
	public int combo2,score2,sitax,sitay,uex,uey;
	/**
	 * Private copies of the public arrays, taken at draw time; each is a row-major w*h grid
	 * indexed i*w+j.
	 */
	private boolean touch[];
	public boolean touch2[];
	private int zures[];
	public int zures2[];
	public boolean shownumber;
	private int panel[];
	public int panel2[];

	public String musicname;
	private GLTexture glt = new GLTexture();
	boolean flag = false;
	public int gageoption;
	public int shatter;
	public int zurehyouji;
	public boolean counthyouji;
	public int count2;
	private int combo,count,score;
	/**
	 * Highlight rectangle in pixels as top-left x, y then bottom-right x, y; cursor[0] of -1 hides
	 * it.
	 */
	public int[]	cursor=new int[4];
	int ready;
	//クリアランプ用のArrayList
	public ArrayList<Integer> clearlight2=new ArrayList<Integer>();
	/**
	 * Per-row lamp codes for the list screen, taken from clearlight2 only when textures are
	 * rebuilt.
	 */
	private ArrayList<Integer>	clearlight=new ArrayList<Integer>();
	//エフェクトIDのための変数
	int markerID,numID,comboID,wakuID,bgID,kokokaraID,countID,titleID,touchID,zureID;
	/**
	 * Four effect animation textures; effectsID[0] holds effect1 and effectsID[3] holds effect4.
	 */
	int [] effectsID=new int[4];
	public int lightcount;
	private Resources mResource;
	int []	textures;
	Bitmap texturebmp,karibmp;
	Canvas karicvs;
	int [] moji;
	//汎用ループ変数
	int i,j,size;
	
	//コンストラクタ
	public JubeatRenderer(Context context) {
		mResource = context.getResources();
		gamen=0;
		init=0;
		ready=0;
	}

	//2のべき乗の値にして返す関数
	public static int getsize(int origin){
		int s=1;
		for(;s<origin;){
			s*=2;
		}
		return s;
	}
	
	/**
	 * Only stores the rectangle; the list and check screens draw it on their next frames while
	 * cursor[0] is not -1.
	 */
	public void CursorSet(int uex,int uey,int sitax,int sitay){
		cursor[0]=uex;
		cursor[1]=uey;
		cursor[2]=sitax;
		cursor[3]=sitay;
	}
	
	/**
	 * Keeps the bitmap that the list, check, result and error screens upload as texture 0 on their
	 * next rebuild.
	 */
	public void BmpSet(Bitmap bmp){
		texturebmp=bmp;
	}
	
	/**
	 * Setting 2 here is what starts the rebuild in onDrawFrame.
	 */
	public void InitSet(int flag){
		init=flag;
	}
	
	/**
	 * True once onSurfaceChanged has run and stored the window size that all coordinate conversion
	 * needs.
	 */
	public boolean GetReady(){
		if(ready==1){
			return true;
		}else{
			return false;
		}
	}
	
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		GLU.gluLookAt(gl, 0, 0, 8, 0, 0, 0, 0, 1, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		switch(gamen){
		case JubeatView.GAMEN_LIST:
			if(init==2){
				// Textures from the previous screen are freed before new names are made, so
				// repeated rebuilds reuse the same few names.
				if (textures != null) {
					gl.glDeleteTextures(textures.length, textures, 0);
				}
				textures = new int[2];
				gl.glGenTextures(2, textures, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texturebmp, 0);
				
				// Cursor image: a transparent power-of-two wide, 64-high bitmap with a 3-pixel
				// green outline, later stretched over the cursor rectangle.
				karibmp=Bitmap.createBitmap(getsize(windowyoko),64,Bitmap.Config.ARGB_8888);
				karicvs=new Canvas(karibmp);
				karicvs.drawARGB(0, 0, 0, 0);
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GREEN);
				paint.setStrokeWidth(3);
				karicvs.drawRect(new Rect(1,1,getsize(windowyoko)-1,63), paint);


				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				// texImage2D has already copied the pixels into GL, so the bitmap can be freed.
				karibmp.recycle();

				lightcount=0;
				
				// Only the list reference is taken here, so a new list put into clearlight2 later
				// is ignored until the next rebuild, though changes inside the same list show at
				// once.
				clearlight=clearlight2;
				init=0;
			}
			if(init==0){
				//画字・クリアランプ色付け
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glActiveTexture(GL10.GL_TEXTURE0);			
				// The quad spans getsize(windowyoko) by getsize(windowtate) pixels from the
				// top-left, so a bitmap of that size maps one texel per pixel and the part past
				// the screen edge is cut off.
				NewTexture(0,0,getsize(windowyoko),getsize(windowtate), 0);
				glt.draw(gl,textures[0]);
				
				if(cursor[0]!=-1){
					NewTexture(cursor[0],cursor[1],cursor[2],cursor[3], 1);
					glt.draw(gl,textures[1]);
				}
	
				gl.glDisable(GL10.GL_TEXTURE_2D);
				// Lamp i is a 14-pixel strip at the right edge covering rows 50*i+1 to 50*i+49,
				// one 50-pixel row per entry.
				for(i=0;i<clearlight.size();i++){
					// 1 is steady blue. 2 blinks white and grey every frame. 3 shows three frames
					// red, then three yellow. 4 cycles seven colours, one per frame. Other values
					// draw nothing.
					if(clearlight.get(i)==1){
						NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,0,0,255);
						mSquare.draw(gl);				
					}else if(clearlight.get(i)==2){
						if(lightcount%2==0){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,255,255);
						}else{
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,200,200,200);
						}
						mSquare.draw(gl);
						// Resetting at 100000 keeps the blink phase, as 100000 is even.
						if(lightcount==100000){
							lightcount=0;
						}
					}else if(clearlight.get(i)==3){
						if(lightcount%6<=2){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,0,0);
						}else{
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,255,0);
						}
						mSquare.draw(gl);
						// 100002 is a multiple of both 6 and 7, so this reset and the one below
						// keep the red/yellow and seven-colour cycles in phase.
						if(lightcount==100002){
							lightcount=0;
						}
					}else if(clearlight.get(i)==4){
						if(lightcount%7==0){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,128,128);
						}else if(lightcount%7==1){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,192,128);
						}else if(lightcount%7==2){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,255,128);
						}else if(lightcount%7==3){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,128,255,128);
						}else if(lightcount%7==4){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,128,128,255);
						}else if(lightcount%7==5){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,128,128,192);
						}else if(lightcount%7==6){
							NewSquare(windowyoko-14,(50*i +1), (windowyoko), (50*(i+1) -1), 0.5f, 255,255,128,255);
						}
						mSquare.draw(gl);
						if(lightcount==100002){
							lightcount=0;
						}
					}
				}
				// One step per drawn frame drives all the lamp animations; without a lamp of code
				// 2, 3 or 4 nothing resets it.
				lightcount++;
			}
			break;
		case JubeatView.GAMEN_KAKUNIN:
			if(init==2){
				if (textures != null) {
					gl.glDeleteTextures(textures.length, textures, 0);
				}
				textures = new int[2];
				gl.glGenTextures(2, textures, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texturebmp, 0);
				
				karibmp=Bitmap.createBitmap(getsize(windowyoko),64,Bitmap.Config.ARGB_8888);
				karicvs=new Canvas(karibmp);
				karicvs.drawARGB(0, 0, 0, 0);
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GREEN);
				paint.setStrokeWidth(3);
				karicvs.drawRect(new Rect(1,1,getsize(windowyoko)-1,63), paint);				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				karibmp.recycle();

				init=0;
			}
			if(init==0){
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glActiveTexture(GL10.GL_TEXTURE0);			
				NewTexture(0,0,getsize(windowyoko),getsize(windowtate), 0);
				glt.draw(gl,textures[0]);
				
				if(cursor[0]!=-1){
					NewTexture(cursor[0],cursor[1],cursor[2],cursor[3], 1);
					glt.draw(gl,textures[1]);
				}
	
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			break;
		//起動中の演奏画面のとき
		case JubeatView.GAMEN_PLAY:
			if(init==2){
				Resources r = mResource;
				if (textures != null) {
					gl.glDeleteTextures(textures.length, textures, 0);
				}

				// Fourteen slots are made every time even when the count or offset images are not
				// uploaded, so their IDs stay valid names without an image.
				textures = new int[14];
				gl.glGenTextures(14, textures, 0);
				
				//背景画像の登録
				karibmp=BitmapFactory.decodeResource(r, R.drawable.bg);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);

				//枠線
				karibmp=Bitmap.createBitmap(getsize(sitax-uex), getsize(sitay-uey), Bitmap.Config.ARGB_8888);
				karicvs=new Canvas(karibmp);
				karicvs.drawARGB(0, 0, 0, 0);
				paint.reset();
				paint.setAntiAlias(true);
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				karicvs.drawRect(new Rect(0,0,sitax-uex,sitay-uey), paint);
				path.reset();
				for(i=1;i<w;i++){
					path.moveTo(wakusize *i, 0);
					path.lineTo(wakusize *i, sitay-uey);
					karicvs.drawPath(path, paint);
				}
				for(i=1;i<h;i++){
					path.moveTo(0, wakusize *i);
					path.lineTo(sitax-uex, wakusize *i);
					karicvs.drawPath(path, paint);
				}
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[2]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, marker, 0);
				
				karibmp=BitmapFactory.decodeResource(r, R.drawable.effect1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[3]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				karibmp=BitmapFactory.decodeResource(r, R.drawable.effect2);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				karibmp=BitmapFactory.decodeResource(r, R.drawable.effect3);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[5]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				karibmp=BitmapFactory.decodeResource(r, R.drawable.effect4);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[6]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				
				karibmp=BitmapFactory.decodeResource(r, R.drawable.pressed);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[7]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				
				//楽曲名書き込み
				karibmp=Bitmap.createBitmap(getsize(windowyoko),getsize(fontsize*2),Bitmap.Config.ARGB_8888);
				karicvs=new Canvas(karibmp);
				karicvs.drawARGB(0, 0, 0, 0);
				paint.reset();
				paint.setAntiAlias(true);
				paint.setTextSize(fontsize);
				paint.setTextAlign(Paint.Align.CENTER);
				// The title is centred on the middle of the play area, uex to sitax, within a
				// bitmap as wide as the screen.
				karicvs.drawText(musicname, (uex+sitax)/2, fontsize*5/4, paint);
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[8]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				
				//スコア用
				karibmp=BitmapFactory.decodeResource(r, R.drawable.num);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[9]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);

				//コンボ用
				karibmp=BitmapFactory.decodeResource(r, R.drawable.cnum);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[10]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);

				//カウント
				if(counthyouji){
					karibmp=Bitmap.createBitmap(getsize(windowyoko),getsize(fontsize*2),Bitmap.Config.ARGB_8888);
					karicvs=new Canvas(karibmp);
					karicvs.drawARGB(0, 0, 0, 0);
					paint.reset();
					paint.setAntiAlias(true);
					paint.setTextSize(fontsize);
					karicvs.drawText("count:", 0, fontsize*5/4, paint);
					gl.glBindTexture(GL10.GL_TEXTURE_2D,textures[11]);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				}
				
				//ズレの数値画像
				if(zurehyouji==2 || shownumber){
					// Offset atlas: 512 pixels square cut into 8 by 8 cells of 64 pixels, each
					// holding one number with its baseline 51.2 pixels below the cell top.
					karibmp=Bitmap.createBitmap(512,512,Bitmap.Config.ARGB_8888);
					karicvs=new Canvas(karibmp);
					karicvs.drawARGB(0, 0, 0, 0);
					paint.reset();
					paint.setAntiAlias(true);
					paint.setTextSize(512.f/12);
					paint.setTextAlign(Paint.Align.CENTER);
					float y=(512.f/10);
					int nnum;
					//0以上を青、負を赤、32以上を黒で数字を描画する
					for(i=0;i<8;i++){
						for(j=0;j<8;j++){
							// Cell k = i*8+j holds k-16, so cells 0 to 47 show -16 to 31 in red or
							// blue; cells 48 to 63 show 1 to 16 in black. Example: k=48 gives 32,
							// then 32+1-32 = 1.
							nnum=i*8+j-16;
							if(nnum>=32){
								paint.setColor(Color.BLACK);
								nnum+=1-32;
							}else if(nnum>=0){
								paint.setColor(Color.BLUE);
							}else{
								paint.setColor(Color.RED);
							}
							karicvs.drawText(String.valueOf(nnum), (j*512.f/8)+(512.f/16),(i*512.f/8)+y,paint);
						}	
					}
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[12]);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				}

				
				//ここから
				karibmp=BitmapFactory.decodeResource(r, R.drawable.kokokara);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[13]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, karibmp, 0);
				
				//IDの登録
				bgID=textures[0];
				wakuID=textures[1];
				markerID=textures[2];
				effectsID[0]=textures[3];
				effectsID[1]=textures[4];
				effectsID[2]=textures[5];
				effectsID[3]=textures[6];
				touchID=textures[7];
				titleID=textures[8];
				numID=textures[9];
				comboID=textures[10];
				countID=textures[11];
				zureID=textures[12];
				kokokaraID=textures[13];
				karibmp.recycle();
				
				init=0;
			}
			//テクスチャ用
			if(init==0){
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				
				//背景画像を書き込み
				NewTexture(uex,uey,sitax,sitay, 0);
				glt.draw(gl, bgID);
				
				gl.glDisable(GL10.GL_TEXTURE_2D);

				// ゲージ(極限モード)
				if(gageoption==0){
					if(shatter<1024){
						NewSquare(uex,(sitay+uey)/2 -wakusize*2*shatter/1024, sitax,(sitay+uey)/2 +wakusize*2*shatter/1024, 0.5f, 128,shatter/6,shatter/6,255);
					}else{
						NewSquare(uex,(sitay+uey)/2 -wakusize*2*shatter/1024, sitax,(sitay+uey)/2 +wakusize*2*shatter/1024, 0.5f, 128, 255, 242, 0);
					}
					mSquare.draw(gl);
				}else if(gageoption==1){
					if(shatter<4000){
						NewSquare(uex,(sitay+uey)/2 -wakusize*2*shatter/5000, sitax,(sitay+uey)/2 +wakusize*2*shatter/5000, 0.5f, 128,128,255,128);
					}else{
						NewSquare(uex,(sitay+uey)/2 -wakusize*2*shatter/5000, sitax,(sitay+uey)/2 +wakusize*2*shatter/5000, 0.5f, 128,255,128,128);
					}
					mSquare.draw(gl);
				//激協・牙鬼
				}else if(gageoption==2){
					NewSquare(uex,(sitay+uey)/2 -wakusize*2*shatter/5000, sitax,(sitay+uey)/2 +wakusize*2*shatter/5000, 0.5f, 128,255,128,128);
					mSquare.draw(gl);
				//ノーミス
				}else if(gageoption==3){
					NewSquare(uex,(sitay+uey)/2 -wakusize*2*shatter/5000, sitax,(sitay+uey)/2 +wakusize*2*shatter/5000, 0.5f, 128, 255, 242, 0);
					mSquare.draw(gl);
				}

				gl.glEnable(GL10.GL_TEXTURE_2D);

				// Drawn at the grid bitmap's full power-of-two size from the area's top-left, so
				// the lines land one pixel per texel.
				NewTexture(uex,uey,uex+getsize(sitax-uex),uey+getsize(sitay-uey), 1);
				glt.draw(gl,wakuID);

				//musicname
				NewTexture(0,0,getsize(windowyoko),getsize(fontsize*2), 0.5f);
				glt.draw(gl,titleID);
				
				//count
				if(counthyouji){
					NewTexture(0,fontsize*2,getsize(windowyoko),fontsize*2+getsize(fontsize*2), 0.5f);
					glt.draw(gl,countID);
					// i becomes the smallest power of ten above count, at least 10, and drawing
					// starts one place lower. Example: count 345 gives i=1000 and digits 3, 4, 5,
					// each fontsize*0.8 wide; count 0 draws a single 0.
					i=10;
					count=count2;
					while(i<=count){
						i*=10;
					}
					j=0;
					for(i/=10;i>=1;){
						NewNumberTexture(j,fontsize*4,(j+((int)(fontsize*0.8))),fontsize*6, 0.5f, count/i);
						glt.draw(gl,numID);
						count%=i;
						j+=(int)(fontsize*0.8);
						i/=10;
					}
				}
				// *****スコア※数字画像が0でスキップされないようにフラグ用意*****
				flag=true;
				j=0;
				score=score2;
				for(i=100000;i>=1;){
					if(score/i==0){
						if(flag==false||i==1){
							//０の表示
							NewNumberTexture(windowyoko-264+j,uey-64,(windowyoko-220+j),uey, 0.5f, 0);
							glt.draw(gl,numID);							
						}
					}else{
						NewNumberTexture(windowyoko-264+j,uey-64,(windowyoko-220+j),uey, 0.5f, score/i);
						glt.draw(gl,numID);
						flag=false;
						score%=i;
					}
					j+=44;
					i/=10;
				}

	
				// *****コンボ*****
				combo=combo2;
				j=0;
				// Digits are 0.8*wakusize wide and 2*wakusize high, and the start is chosen by
				// digit count to centre them on the screen middle. Example: four digits start
				// 1.6*wakusize left of centre and span 3.2*wakusize.
				if(combo>=1000){
					for(i=1000;i>=1;){
						NewComboTexture(windowyoko/2 - (int)(wakusize*1.6)+j,windowtate/2-wakusize,windowyoko/2 - (int)(wakusize*0.8)+j,windowtate/2+wakusize, 0.5f, combo/i);
						glt.draw(gl,comboID);
						combo%=i;
						// The compound assignment truncates 0.8*wakusize to an int on each step.
						j+=wakusize*0.8;
						i/=10;
					}
				}else if(combo>=100){
					for(i=100;i>=1;){
						NewComboTexture(windowyoko/2 - (int)(wakusize*1.2)+j,windowtate/2-wakusize,windowyoko/2 - (int)(wakusize*0.4)+j,windowtate/2+wakusize, 0.5f, combo/i);
						glt.draw(gl,comboID);
						combo%=i;
						j+=wakusize*0.8;
						i/=10;
					}
				}else if(combo>=10){
					for(i=10;i>=1;){
						NewComboTexture(windowyoko/2 - (int)(wakusize*0.8)+j,windowtate/2-wakusize,windowyoko/2 +j,windowtate/2+wakusize, 0.5f, combo/i);
						glt.draw(gl,comboID);
						combo%=i;
						j+=wakusize*0.8;
						i/=10;
					}
				}else{
					NewComboTexture(windowyoko/2 - (int)(wakusize*0.4),windowtate/2-wakusize,windowyoko/2 + (int)(wakusize*0.4),windowtate/2+wakusize, 0.5f, combo);
					glt.draw(gl,comboID);
				}


				// Both arrays are read by reference, so the writer's later changes show on the
				// next frame.
				touch=touch2;

				
				// *****パネル上にあるマーカー(実際に描画)*****
				panel=panel2;
				for(i=0;i<h;i++){
					for(j=0;j<w;j++){
						// Cell codes: 0 or more is a marker frame, -11 to -25, -31 to -45, -51 to
						// -65 and -71 to -85 are frames 0 to 14 of effect4, 3, 2 and 1, and -100
						// is the start image; any other negative code draws no marker.
						if(panel[i*w+j]>=0){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, panel[i*w+j], 5);
							glt.draw(gl, markerID);
						//エフェクト
						}else if(panel[i*w+j]<=-11 && panel[i*w+j]>=-25){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, -panel[i*w+j]-11, 5);
							glt.draw(gl, effectsID[3]);
						}else if(panel[i*w+j]<=-31 && panel[i*w+j]>=-45){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, -panel[i*w+j]-31, 5);
							glt.draw(gl, effectsID[2]);
						}else if(panel[i*w+j]<=-51 && panel[i*w+j]>=-65){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, -panel[i*w+j]-51, 5);
							glt.draw(gl, effectsID[1]);
						}else if(panel[i*w+j]<=-71 && panel[i*w+j]>=-85){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, -panel[i*w+j]-71, 5);
							glt.draw(gl, effectsID[0]);
						//ここから
						}else if(panel[i*w+j]==-100){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2);
							glt.draw(gl, kokokaraID);
						//ロングノーツ(同時押し)
						}else if(panel[i*w+j]==-109){
							// Frame 15 is drawn twice with additive blending to brighten it; the
							// blend mode must be restored afterwards or every later layer would
							// also add.
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2,15, 5);
							glt.draw(gl, markerID);
							
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, 15, 5);
							glt.draw(gl, markerID);
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
						//ロングノーツ(片押し)
						}else if(panel[i*w+j]<=-110 && panel[i*w+j]>=-159){
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
							// Two codes share each frame. Example: -125 gives (125-110)/2 = 7.
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, (-panel[i*w+j]-110)/2, 5);
							glt.draw(gl, markerID);
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, (-panel[i*w+j]-110)/2, 5);
							glt.draw(gl, markerID);
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
						//ロングノーツ(終了)
						}else if(panel[i*w+j]<=-160 && panel[i*w+j]>=-209){
							// A faint frame 15 is laid just below the rest, drawn with 0.2f passed
							// to the draw call, before the same bright double draw with frame
							// (-code-160)/2.
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 1.9f, 15, 5);
							glt.draw(gl, markerID, 0.2f);
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, (-panel[i*w+j]-160)/2, 5);
							glt.draw(gl, markerID);
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 2, (-panel[i*w+j]-160)/2, 5);
							glt.draw(gl, markerID);
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
						}
						//タッチ判定中➔タッチ枠出現
						if(touch[i*w+j]==true){
							NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 3);
							glt.draw(gl, touchID);
						}
					}
				}
				
				
				// *****ズレの数値を表示*****
				if(zurehyouji==2 || shownumber){
					zures=zures2;
					for(i=0;i<h;i++){
						for(j=0;j<w;j++){
							// Codes below -16 mean no offset to show; others pick atlas cell
							// code+16 in the 8-cell-wide atlas, so -16 picks cell 0.
							if(zures[i*w+j]>=-16){
								NewTexture(uex+(j)*wakusize, uey+(i)*wakusize, uex+(j+1)*wakusize, uey+(i+1)*wakusize, 4,zures[i*w+j]+16, 8);
								glt.draw(gl, zureID);
							}
						}
					}
				}
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			break;
			
		//結果画面のとき
		case JubeatView.GAMEN_RESULT:
			if(init==2){
				if (textures != null) {
					gl.glDeleteTextures(textures.length, textures, 0);
				}

				textures = new int[1];
				// Result and error screens only show the one bitmap from BmpSet, full screen.
				gl.glGenTextures(1, textures, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texturebmp, 0);

				
				init=0;
			}
			if(init==0){
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				
				NewTexture(0,0,getsize(windowyoko),getsize(windowtate), 0);
				//背景画像を書き込み
				glt.draw(gl,textures[0]);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			break;
		//エラー画面のとき
		case JubeatView.GAMEN_ERROR:
			if(init==2){
				if (textures != null) {
					gl.glDeleteTextures(textures.length, textures, 0);
				}

				textures = new int[1];
				gl.glGenTextures(1, textures, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texturebmp, 0);

				
				init=0;
			}
			if(init==0){
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glActiveTexture(GL10.GL_TEXTURE0);			
				
				NewTexture(0,0,getsize(windowyoko),getsize(windowtate), 0);
				//背景画像を書き込み
				glt.draw(gl,textures[0]);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			break;
		}
	}
	
	//画面座標をGLの固定小数点座標に変換してテクスチャを作成する
	void NewTexture(float x1,float y1,float x2,float y2,float z1){
		// Converts pixels to 16.16 fixed point: x maps to (2x/windowyoko-1)*16 and y to
		// (ratio-2y/windowyoko)*16, both scaled by width so pixels stay square. Example: width
		// 480, height 800 gives ratio 5/3, so y=0 is 16*5/3 (the top) and y=800 is -16*5/3.
		glt.GLTextureCreate((int)(( (x1*2/windowyoko) - 1)*16*65536), (int)((ratio -((y1*2/windowyoko)))*16*65536),(int)(( (x2*2/windowyoko) - 1)*16*65536),(int)((ratio -((y2*2/windowyoko)))*16*65536),(int)(65536*(z1)));
	}
	//タッチパネル用
	void NewTexture(float x1,float y1,float x2,float y2,float z1,int id,int size){
		// Same mapping, also passing a frame or cell index and a size value for sheet images such
		// as the markers and the offset atlas.
		glt.GLTextureCreateNum( (int) (((2*x1/windowyoko) - 1)*16*65536), (int)((ratio -(2*y1/windowyoko))*16*65536),(int)(((2*x2/windowyoko) - 1)*16*65536),(int)((ratio -(2*y2/windowyoko))*16*65536),(int)(65536*(z1)),id,size);
	}
	//スコア用
	void NewNumberTexture(float x1,float y1,float x2,float y2,float z1,int num){
		// Last argument 0 selects the score digit layout, 1 in NewComboTexture the combo one.
		glt.GLTextureCreate((int)(( (x1*2/windowyoko) - 1)*16*65536), (int)((ratio -(2*y1/windowyoko))*16*65536),(int)(( (x2*2/windowyoko) - 1)*16*65536),(int)((ratio -(2*y2/windowyoko))*16*65536),(int)(65536*(z1)),num,0);
	}
	//コンボ用
	void NewComboTexture(float x1,float y1,float x2,float y2,float z1,int num){
		glt.GLTextureCreate((int)(( (x1*2/windowyoko) - 1)*16*65536), (int)((ratio -(2*y1/windowyoko))*16*65536),(int)(( (x2*2/windowyoko) - 1)*16*65536),(int)((ratio -(2*y2/windowyoko))*16*65536),(int)(65536*(z1)),num,1);
	}

	void NewSquare(float x1,float y1,float x2,float y2,float z1,int a,int r,int g,int b){
		// Colour parts go from 0–255 to 16.16 fixed point by 65536*c/256, so 255 becomes 65280,
		// just below 1.0.
		mSquare.SquareCreate((int) (((2*x1/windowyoko) - 1)*16*65536), (int)((ratio -(2*y1/windowyoko))*16*65536),(int)(((2*x2/windowyoko) - 1)*16*65536),(int)((ratio -(2*y2/windowyoko))*16*65536),(int)(65536*(z1)),65536*a/256,65536*r/256,65536*g/256,65536*b/256);
	}
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// The view spans -16 to 16 across and ±16*ratio down, matching the y mapping in the New*
		// helpers; near and far 1 to 12 keep z values 0 to 4 visible.
		ratio = (float)height/width;
		windowyoko=width;
		windowtate=height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-16,16,-16*ratio,16*ratio,1,12);
		ready=1;
	}
	//画面遷移コール用メソッド
	public void Construct(int next){
		// Every case sets init to 1, so nothing is drawn until InitSet(2) triggers a rebuild;
		// result and error keep the cursor value.
		switch(next){
		//曲選択
		case JubeatView.GAMEN_LIST:
			init=1;
			cursor[0]=-1;
			break;
		//譜面確認
		case JubeatView.GAMEN_KAKUNIN:
			init=1;
			cursor[0]=-1;
			break;
		//演奏
		case JubeatView.GAMEN_PLAY:
			init=1;
			cursor[0]=-1;
			break;
		//結果
		case JubeatView.GAMEN_RESULT:
			init=1;
			break;
		//エラー
		case JubeatView.GAMEN_ERROR:
			
			init=1;
			break;
		}
		gamen=next;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);
		// Blending with source alpha lets transparent parts of the generated bitmaps show the
		// layers beneath.
		gl.glClearColor(0.9765625f, 0.9765625f, 0.8203125f, 1);

		//アルファテストとブレンドを有効にする
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// MODULATE multiplies texels by the current colour, which lets draw calls fade textures.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	}
}
