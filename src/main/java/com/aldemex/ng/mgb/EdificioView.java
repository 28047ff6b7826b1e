/*
 * Shows a building screen with two tabs: a swipeable gallery of pictures read from a JSON file,
 * and a second tab holding either a plain-text biography or an infographic picture with tappable
 * hotspots. onCreate reads the file names from saved state or intent extras, wires the views, and
 * then populateGallery fills ListaAdapter, which frames the JSON entries between two empty padding
 * items. Selecting a gallery item runs actualizarImagen, which cross-slides two stacked ImageViews
 * and updates the caption box. The second tab is built by ocl_head2 when it is opened. It also
 * stores the hotspot JSON in the field json that ocl_spots reads, so hotspot taps rely on that tab
 * having been filled first.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.FileUtils;

public class EdificioView extends CustomActivity {
	
	/**
	 * Extra keys used both in the launching intent and in saved state. When the infographic and
	 * biography keys are both given, the biography wins in the tab label and in ocl_head2, while
	 * showTabs makes both panels visible.
	 */
	public static final String	PARAM_JSONFILENAME	= "jsonFilePath";
	public static final String	PARAM_ADD_INFOGRAF	= "jsonInfograf";
	public static final String	PARAM_ADD_BIOGRAF	= "fileBiografia";
	
	/**
	 * Offsets added to every hotspot coordinate to get its left and top margin.
	 */
	private static final int DIF_X = -22;
	private static final int DIF_Y = 52;
	
	/**
	 * Hotspot coordinates as consecutive x,y pairs, 16 pairs in each array. ocl_head2 picks an
	 * array by whether the infographic file name contains exterior, and pair i is matched to entry
	 * i of the hotspot JSON array.
	 */
	private static final int spotExt[]=new int[]{-1,-1,333,408,1153,363,1012,453,562,618,212,128,685,399,550,726,-1,-1,887,726,1038,274,731,353,907,319,1203,466,275,269,505,434};
	private static final int spotInt[]=new int[]{376,496,697,368,577,478,950,287,507,277,579,776,458,70,346,647,1267,205,1103,194,155,401,491,132,194,270,-1,-1,-1,-1,362,248};
	
	/**
	 * Sized from spotInt: 32 values give 16 slots, which also fits spotExt.
	 */
	private ImageView [] ivSpots = new ImageView [ spotInt.length/2 ];
	
	JSONObject json = null, jinf = null;
	
	Gallery gallery = null;
	ListaAdapter adapter = null;
	
	ImageView imagen1 = null, imagen2 = null;
	
	ImageView img_plus = null;
	
	LinearLayout recuadro = null;
	LinearLayout recuadroInfo = null;
	
	ImageView expand = null, expandInfo = null;
	TextView titulo = null, tituloInfo = null;
	TextView descrip = null, descripInfo = null;
	
	/**
	 * Previous and current gallery positions, -1 until the first real selection; their order
	 * decides the slide direction.
	 */
	int oldPos = -1, currentPos = -1;
			
	/**
	 * 1 shows the gallery and 2 the biography or infographic; it is saved so a recreated screen
	 * reopens the same tab.
	 */
	int tab = 1;
			
	LinearLayout ll_galeria, ll_biografia;
	FrameLayout ll_infografia;
	
	String jsonfile;
	String jsoninfo;
	String fileBiograf;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		currentLayout = R.layout.edificio_view;
		
		tip_name = "help_gallery.txt";
		
		super.onCreate( savedInstanceState );
		
		//BUNDLE
		if( savedInstanceState == null )
			savedInstanceState = getIntent().getExtras();
		
		// Saved state takes precedence, and without it the intent extras are read with the same
		// keys, so first launch and recreation share one path; a missing tab defaults to the
		// gallery.
		if( savedInstanceState != null ) {
			jsonfile = savedInstanceState.getString( PARAM_JSONFILENAME );
			jsoninfo = savedInstanceState.getString( PARAM_ADD_INFOGRAF );
			fileBiograf = savedInstanceState.getString( PARAM_ADD_BIOGRAF );
			tab = savedInstanceState.getInt( "tab", 1 );
		}
		
		// Position 0 of the gallery is an empty padding item, so the incoming index is moved up by
		// one and kept at least 1 before it becomes the initial selection.
		param_id++;
		if( param_id <= 0 )
			param_id = 1;
			
		
		ll_galeria = (LinearLayout) findViewById( R.id.ll_galeria );
		ll_biografia = (LinearLayout) findViewById( R.id.ll_biografia );
		ll_infografia = (FrameLayout) findViewById( R.id.ll_infografia );
		
		findTextViewById( R.id.txt_back );
		titulo = findTextViewById( ll_galeria, R.id.titulo );
		tituloInfo = findTextViewById( ll_infografia, R.id.titulo );
		
		descrip = findTextViewById( ll_galeria, R.id.descrip );
		descrip.setVisibility( View.GONE );
		descripInfo = findTextViewById( ll_infografia, R.id.descrip );
		
		// The tab bar is hidden when there is nothing for a second tab.
		if( jsoninfo == null && fileBiograf == null )
			findViewById( R.id.head_botonera ).setVisibility( View.GONE );
		
		TextView tv = findTextViewById( R.id.txt_galeria );
		tv.setOnClickListener( ocl_head1 );
		tv = findTextViewById( R.id.txt_galeria2 );
		tv.setOnClickListener( ocl_head2 );
		if( jsoninfo != null )
			tv.setText( R.string.BUILDING_INTERIOR_INFO_TAB_TEXT );
		// With both extras set, the biography label is written last and stays.
		if( fileBiograf != null )
			tv.setText( R.string.BUILDING_GEHRY_TEXT_TAB_TEXT );
		
		recuadro = (LinearLayout) ll_galeria.findViewById( R.id.recuadro );
		recuadroInfo = (LinearLayout) ll_infografia.findViewById( R.id.recuadro );
		imagen1 = (ImageView) ll_galeria.findViewById( R.id.imagen1 );
		imagen2 = (ImageView) ll_galeria.findViewById( R.id.imagen2 );
		expand = (ImageView) ll_galeria.findViewById( R.id.expand );
		expand.setImageResource( R.drawable.flechalista_closedwhite );
		expandInfo = (ImageView) ll_infografia.findViewById( R.id.expand );
		img_plus = (ImageView) ll_galeria.findViewById( R.id.img_plus );
		gallery = (Gallery) findViewById( R.id.gallery );
		
		adapter = new ListaAdapter();
		gallery.setAdapter( adapter );
		// Selection is reported only once a fling settles, so actualizarImagen doesn't run for
		// every item passed over.
		gallery.setCallbackDuringFling( false );
		gallery.setOnItemSelectedListener( oisl );
		
		findViewById( R.id.bot_back ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				myFinish( true );
			}
		});
		
		// The infographic caption box stays hidden until a hotspot is tapped.
		recuadroInfo.setVisibility( View.GONE );
		recuadroInfo.setOnClickListener( ocl_recuadroInfografia );
		recuadro.setOnClickListener( ocl_recuadro );
		imagen1.setOnClickListener( ocl_openImage );
		imagen2.setOnClickListener( ocl_openImage );
		
		showTabs();
			
		populateGallery();
		
		gallery.setSelection( param_id, false );
		
		// A screen recreated on its second tab fills that tab again, as a tap on it does
		if( tab == 2 ) {
			// ocl_head2 does nothing while tab is already 2, so tab is reset first.
			tab = 1;
			ocl_head2.onClick( null );
		}
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// Same keys as read back in onCreate.
		outState.putString( PARAM_JSONFILENAME, jsonfile );
		outState.putString( PARAM_ADD_INFOGRAF, jsoninfo );
		outState.putString( PARAM_ADD_BIOGRAF, fileBiograf );
		outState.putInt( "tab", tab );
		super.onSaveInstanceState( outState );
	}
	
	/**
	 * Tab 2 shows whichever of the biography and infographic panels has a file name.
	 */
	private void showTabs() {
		ll_galeria.setVisibility( tab == 1 ? View.VISIBLE : View.GONE );
		ll_biografia.setVisibility( tab == 2 && fileBiograf != null ? View.VISIBLE : View.GONE );
		ll_infografia.setVisibility( tab == 2 && jsoninfo != null ? View.VISIBLE : View.GONE );
	}
	
	// the first and last items are empty padding items and cannot be selected
	AdapterView.OnItemSelectedListener oisl = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int pos, long id ) {
			// Landing on a padding item moves the selection one step inward, which fires this
			// listener again for the real item; with 5 entries the count is 7, so position 6 is
			// sent back to 5.
			if( pos == 0 ) {
				parent.setSelection( 1 );
			} else if( pos == adapter.getCount() - 1 ) {
				parent.setSelection( adapter.getCount() - 2 );
			} else {
				oldPos = currentPos;
				currentPos = pos;
				actualizarImagen( pos );
			}
		}
		
		@Override
		public void onNothingSelected( AdapterView<?> parent ) {
			// Falls back to the first real item.
			parent.setSelection( 1 );
		}
	};
	
	/**
	 * Which of imagen1 and imagen2 receives the next picture: 0 means imagen2, 1 means imagen1.
	 */
	int currentImage = 0;
	
	/**
	 * Loads item pos into the back ImageView and slides it over the visible one. Starting from
	 * currentImage 0, the picture goes to imagen2, imagen1 slides out and currentImage becomes 1,
	 * so the next call uses imagen1. Padding items have no image and change nothing.
	 */
	private void actualizarImagen( int pos ) {
		final ListaAdapter.Holder h = adapter.getItem( pos );
		
		if( h.imagen != null ) {
			ImageView im1, im2;
			if( currentImage == 0 ) {
				im1 = imagen2;
				im2 = imagen1;
			} else {
				im1 = imagen1;
				im2 = imagen2;
			}
			
			im1.setVisibility( View.VISIBLE );
			im2.setVisibility( View.VISIBLE );
			
			currentImage = ( ++currentImage ) % 2;
			
			try {
				// Remote pictures go through the cache keyed by the URL's hash; local files are
				// decoded at full size, unlike the subsampled thumbnails.
				if( h.imagen.startsWith( "http://" ) ) {
					downloadImageCache( h.imagen, im1, Integer.valueOf( h.imagen.hashCode() ) );
				} else {
					Bitmap bm = BitmapFactory.decodeFile( h.imagen );
					im1.setImageBitmap( bm );
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
			
			// Restacks so the incoming picture sits under the caption box and the plus icon.
			im1.bringToFront();
			recuadro.bringToFront(); //TODO revisar z para que pase el recuadro por debajo del plus
			img_plus.bringToFront();
			
			// Hidden at once; the slide-out animation started below still draws it while it runs.
			im2.setVisibility( View.INVISIBLE );
			
			// There is no slide on the first selection or when the same position is selected
			// again; moving right brings the new picture in from the right and pushes the old one
			// out to the left.
			if( oldPos != -1 && oldPos != currentPos ) {
				im1.startAnimation( AnimationUtils.loadAnimation( context, currentPos > oldPos ? R.anim.edif_img_slide_in_right : R.anim.edif_img_slide_in_left ) );
				im2.startAnimation( AnimationUtils.loadAnimation( context, currentPos > oldPos ? R.anim.edif_img_slide_out_left : R.anim.edif_img_slide_out_right ) );
			}
			
			// With the description open, the box slides out, its texts are swapped when that ends,
			// and then it slides back in; with the description closed, the texts change at once.
			if( oldPos != -1 && oldPos != currentPos && descrip.getVisibility() != View.GONE ) {
				Animation anim = AnimationUtils.loadAnimation( context, R.anim.edif_slide_out_bottom );
				anim.setAnimationListener( new Animation.AnimationListener() {
					@Override
					public void onAnimationStart( Animation animation ) {}
					
					@Override
					public void onAnimationRepeat( Animation animation ) {}
					
					@Override
					public void onAnimationEnd( Animation animation ) {
						setTextViewHTML( titulo, h.titulo );
						setTextViewHTML( descrip, h.texto );
						recuadro.startAnimation( AnimationUtils.loadAnimation( context, R.anim.edif_slide_in_bottom ) );
					}
				});
				recuadro.startAnimation( anim );
			} else {
				setTextViewHTML( titulo, h.titulo );
				setTextViewHTML( descrip, h.texto );
			}
		}
	}
	
	private void populateGallery() {
		// Reloads from scratch: the list is emptied and the adapter notified before parsing, and
		// any failure, including a missing galeria object, leaves the gallery empty.
		String filename = assetPathStaticLang + jsonfile;
		
		adapter.clear();
		adapter.notifyDataSetChanged();
		
		try {
			// A local variable, separate from the field json that holds the hotspots.
			JSONObject json = FileUtils.convertToJSON( filename );
			
			adapter.add( json.optJSONObject( "galeria" ).optJSONArray( "imagen" ) );
		} catch( Exception e ) {}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown( int k, KeyEvent e ) {
		// Hardware back leaves the same way as the on-screen back button.
		if( k == KeyEvent.KEYCODE_BACK ) {
			myFinish( true );
			
			return true;
		}
		
		return super.onKeyDown( k, e );
	}
	
	View.OnClickListener ocl_head1 = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {	
			// Acts only on a real tab change: it moves the highlight and bold font back to the
			// gallery label, shows the gallery panel and rebuilds its list from the JSON file.
			if( tab != 1 ) {				
				tab = 1;
			
				View v1 = findViewById( R.id.txt_galeria2 );
				v1.setBackgroundResource( 0 );
				setTextViewFont( (TextView) v1, "Verlag-Book.otf" );
				
				v1 = findViewById( R.id.txt_galeria );
				v1.setBackgroundResource( R.drawable.glow );
				setTextViewFont( (TextView) v1, "Verlag-Bold.otf" );				
				showTabs();	
				populateGallery();
			}
		}
	};
	
	View.OnClickListener ocl_head2 = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {	
			// Acts only on a real tab change: it highlights the second label and fills the panel
			// from the biography file or, when there is none, from the infographic JSON.
			if( tab != 2 ) {				
				tab = 2;
			
				View v1 = findViewById( R.id.txt_galeria );
				v1.setBackgroundResource( 0 );
				setTextViewFont( (TextView) v1, "Verlag-Book.otf" );
				
				v1 = findViewById( R.id.txt_galeria2 );
				v1.setBackgroundResource( R.drawable.glow );
				setTextViewFont( (TextView) v1, "Verlag-Bold.otf" );				
				showTabs();
				
				setHeadIcons( HEAD_AMPLIAR );
				
				String cad;
				
				if( fileBiograf != null ) {
					cad = FileUtils.readStringFile( assetPathStaticLang + fileBiograf );
		
					// The biography is plain text, so line breaks become <br> before it is
					// rendered as HTML.
					cad = cad.replace("\n", "<br>");
					
					// This text view is then stored as data in the tag holder of the third head
					// button.
					TextView tv = findTextViewById( ll_biografia, R.id.texto );	
					setTextViewHTML(tv, cad);
						
					(( BotHolder ) botHead[ 2 ].getTag()).data = tv;	
				} else if( jsoninfo != null ) {
					
					try {
						// Everything below sits in one try, so a missing file or key stops the
						// setup and only prints the trace.
						json = FileUtils.convertToJSON( assetPathStaticLang + jsoninfo ).optJSONObject( "infografia" );
						
						String fileI = jsoninfo.contains( "exterior" )
							?"/images/exterior/exterior.jpg"
							:"/images/interior/interior.jpg";
							
						// The decoded picture is copied into an RGB_565 bitmap and the original is
						// recycled; for a 1000x800 picture that is 1.6 MB instead of 3.2 MB at
						// four bytes per pixel.
						Bitmap bm = BitmapFactory.decodeFile( assetPathStatic + fileI );
						
						Bitmap rgbBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
						
						Canvas canvas = new Canvas( rgbBitmap );
						canvas.drawBitmap( bm, 0, 0, null);
						bm.recycle();
						
						((ImageView)ll_infografia.findViewById( R.id.imagen )).setImageBitmap( rgbBitmap );
						
						RelativeLayout rl = (RelativeLayout) findViewById( R.id.container );
						
						json = json.optJSONObject( "hotspots" );
						
						// hotspots are only added the first time the infographic is shown
						if( rl.getChildCount() == 1 ) {
							// Each pair becomes an icon tagged with its pair index, which
							// ocl_spots uses to look up the matching hotspot entry.
							int [] spots = jsoninfo.contains( "exterior" )?spotExt:spotInt;
							
							for( int i=0; i < spots.length / 2; i++) {
								ivSpots[i] = new ImageView( context );
								ivSpots[i].setImageResource( R.drawable.but_icono_infografia );
								
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );		
								// For the pair 333,408 the margins are 311 on the left and 460 on
								// top.
								lp.setMargins( Math.round( spots[i*2] + DIF_X ), ( Math.round( spots[i*2+1] + DIF_Y ) ), 0, 0);
								
								ivSpots[i].setLayoutParams( lp );	
								ivSpots[i].setTag( i );
								ivSpots[i].setOnClickListener( ocl_spots );
								
								rl.addView( ivSpots[i] );							
							}
						}
						
						// Switches the help text to the infographic one and shows it.
						tip_name = "help_infograph.txt";
						tip_visible();
						
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	int lastSpot = -1;
	
	View.OnClickListener ocl_spots = new View.OnClickListener() {		
		@Override
		public void onClick( View v ) {		
			int id = (Integer)v.getTag();
			
			// Restores the previously focused icon before marking the tapped one, so only one icon
			// at a time shows focus.
			if( lastSpot >= 0 ) {
				ivSpots[lastSpot].setImageResource( R.drawable.but_icono_infografia );
				lastSpot = -1;
			}
			
			JSONObject item = json.optJSONArray( "hotspot" ).optJSONObject( id );
			
			ivSpots[id].setImageResource( R.drawable.but_icono_infografia_focus );
			
			recuadroInfo.setVisibility( View.VISIBLE );
			
			String txt =  item.optString("texto");
			txt = txt.replace( "\t","" );
			
			// Splits after the first </b>: for <b>Atrio</b>Texto, pos is 8, the title keeps its
			// tags as <b>Atrio</b> and the body is Texto.
			int pos = txt.indexOf( "</b>" );
			
			setTextViewHTML( tituloInfo, txt.substring( 0, pos + 4 ) );
			setTextViewHTML( descripInfo, txt.substring( pos + 4 ) );
			
			lastSpot = id;
		}
	};
	
	View.OnClickListener ocl_openImage = new View.OnClickListener() {		
			@Override
			public void onClick( View v ) {
				// Uses the item at currentPos, the last real selection.
				ListaAdapter.Holder h = adapter.getItem( currentPos );
				
				// Items with no video key open the zoom screen with the path, its source kind and
				// the caption as HTML; items that have one play a bundled raw resource in
				// landscape.
				if( h.video == null ) {
					Intent intent = new Intent( context, ImagenZoom.class );
					intent.putExtra( "imagePath", h.imagen );
					intent.putExtra( "root", h.imagen.startsWith( "http://" ) ? ImagenZoom.ROOT_URL : ImagenZoom.ROOT_SDCARD );
					intent.putExtra( "imageText", h.titulo + "<br />" + h.texto );
					
					startActivity( intent );
				} else {
					Intent intent = new Intent( context, Video.class );
					intent.putExtra( "uri", "android.resource://" + getPackageName() + "/" + R.raw.samsung );
					intent.putExtra( "orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					
					startActivity( intent );
				}
			}
		};

		View.OnClickListener ocl_recuadro = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Toggles the description. Opening shows it at once and slides the box in. Closing
				// slides the box out first and hides the text only when the animation ends, so the
				// text leaves with the box.
				if( descrip.getVisibility() == View.GONE ) {
					descrip.setVisibility( View.VISIBLE );
					
					recuadro.setAnimation( AnimationUtils.loadAnimation( context, R.anim.edif_slide_in_bottom ) );
					expand.setImageResource( R.drawable.flechalista_openwhite );
				} else {
					Animation anim = AnimationUtils.loadAnimation( context, R.anim.edif_slide_out_bottom );
					anim.setAnimationListener( new Animation.AnimationListener() {
						@Override
						public void onAnimationStart( Animation animation ) {}
						
						@Override
						public void onAnimationRepeat( Animation animation ) {}
						
						@Override
						public void onAnimationEnd( Animation animation ) {
							descrip.setVisibility( View.GONE );
							expand.setImageResource( R.drawable.flechalista_closedwhite );
						}
					});
					recuadro.startAnimation( anim );
				}
			}
		};
		
		View.OnClickListener ocl_recuadroInfografia = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The same toggle as ocl_recuadro, for the infographic caption box.
				if( descripInfo.getVisibility() == View.GONE ) {
					descripInfo.setVisibility( View.VISIBLE );
					
					recuadroInfo.setAnimation( AnimationUtils.loadAnimation( context, R.anim.edif_slide_in_bottom ) );
					expandInfo.setImageResource( R.drawable.flechalista_openwhite );
				} else {
					Animation anim = AnimationUtils.loadAnimation( context, R.anim.edif_slide_out_bottom );
					anim.setAnimationListener( new Animation.AnimationListener() {
						@Override
						public void onAnimationStart( Animation animation ) {}
						
						@Override
						public void onAnimationRepeat( Animation animation ) {}
						
						@Override
						public void onAnimationEnd( Animation animation ) {
							descripInfo.setVisibility( View.GONE );
							expandInfo.setImageResource( R.drawable.flechalista_closedwhite );
						}
					});
					recuadroInfo.startAnimation( anim );
				}
			}
		};
		
		/**
		 * Backs the gallery with Holder entries read from the JSON array, with an empty Holder at
		 * each end.
		 */
		private class ListaAdapter extends BaseAdapter {
			
			ArrayList<Holder> list = null;
			LayoutInflater inflate = null;
			
			BitmapFactory.Options opts;
			
			public ListaAdapter() {
				inflate = LayoutInflater.from( context );
				list = new ArrayList<ListaAdapter.Holder>();
				opts = new BitmapFactory.Options();
				// Thumbnails are decoded subsampled to keep memory down; the full picture is
				// decoded separately in actualizarImagen.
				opts.inSampleSize = 3;
			}
			
			public void clear() {
				list.clear();
			}
			
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Holder getItem( int pos ) {
				return list.get( pos );
			}

			@Override
			public long getItemId( int pos ) {
				return pos;
			}
			
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
			
			@Override
			public boolean isEnabled( int position ) {
				return position == 0 || position == list.size() - 1 ? false : true;
			}

			@Override
			public View getView( int pos, View convertView, ViewGroup parent ) {
				ViewHolder vh = null;
				Holder h = list.get( pos );
				
				// Padding positions count as having no data and get the plain layout, with no
				// ViewHolder.
				if( pos == 0 || pos == list.size() - 1 )
					h = null;
				
				if( convertView == null ) {
					if( h == null ) {
						convertView = inflate.inflate( R.layout.item_edificio_gug, parent, false );
					} else {
						convertView = inflate.inflate( R.layout.item_edificio_view, parent, false );
						vh = new ViewHolder();
						vh.imagen = (ImageView)convertView.findViewById( R.id.imagen );
						convertView.setTag( vh );
					}
				} else if( h != null ) {
					vh = (ViewHolder)convertView.getTag();
				}
				
				if( h != null ) {
					vh.pos = pos;
					
					try {
						if( h.imagen.startsWith( "http://" ) ) {
							// Remote thumbnails are cached under the position, while
							// actualizarImagen uses the URL hash for the full picture.
							downloadImageCache( h.imagen, vh.imagen, Integer.valueOf( pos ) );
						} else {
							Bitmap bm = BitmapFactory.decodeFile( h.imagen, opts );
							vh.imagen.setImageBitmap( bm );
						}
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
				
				return convertView;
			}
			
			public void add( JSONArray root ) {
				// A null array adds nothing, not even padding. A bad entry stops the loop, which
				// leaves the items read so far without the closing padding item.
				if( root != null ) {
					try {
						// empty padding item at the start
						list.add( new Holder() );
						
						for( int i = 0; i < root.length(); i++ ) {
							JSONObject item = (JSONObject) root.get( i );
							
							Holder h = new Holder();
							h.imagen = item.optString( "src" );
							
							// Relative sources get the static asset folder prepended; remote ones
							// are requested from the cache once, with no target view.
							if( !h.imagen.startsWith( "http://" ) ) {
								h.imagen = assetPathStatic + h.imagen;
							} else {
								downloadImageCache( h.imagen, null );
							}
							
							// null when the entry has no video, which ocl_openImage checks.
							h.video = item.optString( "video", null );
							h.textoRaw = item.optString( "texto" ).trim();
							
							// A text that opens with </b> gets <b> in its place: </b>Solo becomes
							// <b>Solo, which has no closing tag left and so is all body with an
							// empty title.
							if( h.textoRaw.startsWith( "</b>" ) )
								h.textoRaw = "<b>" + h.textoRaw.substring( 4 );
							
							// Expects "<b>Title</b>Body". For "<b>Nave</b> alta", pos is 7, titulo
							// is "Nave" and texto is " alta". Without "</b>", the whole text is the
							// body and the title is empty.
							int pos = h.textoRaw.indexOf( "</b>" );
							
							h.titulo = pos < 0 ? "" : h.textoRaw.substring( 3, pos );
							h.texto = pos < 0 ? h.textoRaw : h.textoRaw.substring( pos + 4 );
							
							list.add( h );
						}
						
						// empty padding item at the end
						list.add( new Holder() );
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}
			
			/**
			 * One gallery entry; padding entries leave every field null, which actualizarImagen
			 * checks through imagen.
			 */
			public class Holder {
				String imagen;
				String texto;
				String titulo;
				String video;
				String textoRaw;
			}
			
			private class ViewHolder {
				ImageView imagen;
				int pos;
			}
		}
}
