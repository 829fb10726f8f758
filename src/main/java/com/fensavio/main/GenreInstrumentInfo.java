/*
 * Builds and serves per-genre channel descriptions: for each genre, a list of tracks, each with a
 * display name, icon, color pair, volume, number and per-track instrument lists. init fills one
 * static map the first time it runs, calling putChannelInfo once per genre. putChannelInfo asks
 * the native JNI layer for the channel data and zips it with the names and icons passed in.
 * genreStringOrderLength and getGenreInstrumentResourcesMap read that shared map, and only the
 * former runs init itself when the map is missing. getInstrumentNameInTrackOrderNumber stands
 * apart, answering names from a fixed switch without touching the map.
 */
package com.fensavio.main;

import android.content.Context;

import com.fensavio.analysis.JNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One channel (track) of a genre; putChannelInfo creates these in channel order and stores them in
 * the static map as one array per genre.
 */
public class GenreInstrumentInfo {
	
	private GenreEnum genreEnum;
	public String instrumentString;
	/**
	 * Position of this channel within its genre's array, equal to its index there.
	 */
	public int instrumentOrder;
	public int imageResourceId;
	/**
	 * Color resource chosen by channel position modulo 6, so channels past the sixth reuse the
	 * first colors; opColorRecourceId follows the same cycle with the _op colors.
	 */
	public int colorRecourceId;
	public int opColorRecourceId;
	/**
	 * volume is taken from the channels array that JNI.getChannelVolumes fills, and number from
	 * channelNumber at the same index.
	 */
	public int volume;
	public int number;
	/**
	 * One String[] and one Integer[] per channel, taken from the lists the native call appends to;
	 * the same index pairs them with this channel.
	 */
	public String[] instrumentNamesInGenre;
	public Integer[] instrumentNumberInGenre;
	
	/**
	 * Stores every argument by reference, so the arrays are not copied and later changes to them
	 * show through here. The parameter order puts number before volume, and putChannelInfo passes
	 * its arguments in that order.
	 */
	public GenreInstrumentInfo(GenreEnum genreEnum,int instrumentOrder,String instrumentString,int imageResourceId,int colorRecourceId,int opColorRecourceId, int number, int volume, String[] instrumentNamesInGenre,Integer[] instrumentNumberInGenre){
		this.instrumentOrder = instrumentOrder;
		this.instrumentString = instrumentString;
		this.imageResourceId = imageResourceId;
		this.colorRecourceId = colorRecourceId;
		this.opColorRecourceId = opColorRecourceId;
		this.volume = volume;
		this.number = number;
		this.genreEnum = genreEnum;
		this.instrumentNamesInGenre = instrumentNamesInGenre;
		this.instrumentNumberInGenre = instrumentNumberInGenre;
	}
	
	/**
	 * Shared by all callers; null until init runs, then keyed by genre, with each array in channel
	 * order.
	 */
	private static Map<GenreEnum,GenreInstrumentInfo[]> genreInstrumentResourcesMap;

	private Context context;

	/**
	 * Looks up a track name by genre and position from a fixed switch, independent of the map and
	 * of init. Only MELODY, PIANO, NEWAGE, CLASSICAL, BALLAD, RNB, SHUFFLE and ROCK are covered;
	 * any other genre, any position above 5 or any negative position yields the empty string. For
	 * example, ROCK at 1 gives the guitar string, while PIANO at 2 gives an empty string.
	 */
	public static String getInstrumentNameInTrackOrderNumber(Context _context,GenreEnum genreEnum, int orderNumber){
		// The empty string is the result whenever no case below sets a name.
		String str = "";
		switch(orderNumber){
		case 0:
			switch(genreEnum){
			case MELODY:
			case PIANO:
			case NEWAGE:
			case CLASSICAL:
			case BALLAD:
			case RNB:
			case SHUFFLE:
			case ROCK:
				str = _context.getString(R.string.melody);
				break;
			}
			
			break;
		// MELODY has no entry here, so its position 1 stays empty.
		case 1:
			switch(genreEnum){
			case PIANO:
			case NEWAGE:
			case BALLAD:
			case RNB:
			case SHUFFLE:
				str = _context.getString(R.string.piano);
				break;
			case CLASSICAL:
				str = _context.getString(R.string.flute);
				break;
			case ROCK:
				str = _context.getString(R.string.guitar);
				break;
			}
			break;
		case 2:
			switch(genreEnum){
			case BALLAD:
			case RNB:
			case SHUFFLE:
			case ROCK:
				str = _context.getString(R.string.pad);
				break;
			case CLASSICAL:
				str = _context.getString(R.string.clarinet);
				break;
			}
			break;
		case 3:
			switch(genreEnum){
			case BALLAD:
			case RNB:
			case SHUFFLE:
			case ROCK:
				str = _context.getString(R.string.bass);
				break;
			case CLASSICAL:
				str = _context.getString(R.string.bassoon);
				break;
			}
			break;
		case 4:
			switch(genreEnum){
			case BALLAD:
			case RNB:
			case SHUFFLE:
			case ROCK:
				str = _context.getString(R.string.drum);
				break;
			case CLASSICAL:
				str = _context.getString(R.string.harp);
				break;
			}
			break;
		// Only CLASSICAL has a sixth track.
		case 5:
			switch(genreEnum){
			case CLASSICAL:
				str = _context.getString(R.string.stacct_string);
			}
			break;
		}
		return str;
	}
	
	/**
	 * Builds the map only when it is null, so later calls do nothing and the names stay the
	 * strings resolved through the context of the first call.
	 */
	public static void init(Context context){
		if(genreInstrumentResourcesMap == null){
			genreInstrumentResourcesMap = new HashMap<GenreEnum, GenreInstrumentInfo[]>();
			// Each call pairs a name list with an icon list of the same length; position i in both
			// lists describes channel i. Both lists must be at least as long as the channel count
			// the native side reports for that genre. Names may repeat (DISCO lists pad twice);
			// the position is what tells the tracks apart.
			putChannelInfo(GenreEnum.MELODY,new String[]{context.getString(R.string.melody)}, new int[]{R.drawable.edit_ic_melody});
			putChannelInfo(GenreEnum.NEWAGE,new String[]{context.getString(R.string.melody), context.getString(R.string.piano)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano});
			putChannelInfo(GenreEnum.PIANO,new String[]{context.getString(R.string.melody), context.getString(R.string.piano)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano});
			putChannelInfo(GenreEnum.CLASSICAL,new String[]{context.getString(R.string.melody), context.getString(R.string.flute),context.getString(R.string.clarinet),context.getString(R.string.bassoon),context.getString(R.string.harp),context.getString(R.string.stacct_string)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_flute, R.drawable.edit_ic_clarinet, R.drawable.edit_ic_bassoon, R.drawable.edit_ic_harp, R.drawable.edit_ic_string});
			putChannelInfo(GenreEnum.BALLAD,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.pad),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.RNB,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.pad),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.SHUFFLE,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.pad),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.ROCK,new String[]{context.getString(R.string.melody), context.getString(R.string.guitar),context.getString(R.string.pad),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_guitar, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.DISCO,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.pad),context.getString(R.string.pad),context.getString(R.string.bass),context.getString(R.string.drum),context.getString(R.string.fx)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_pad, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum, R.drawable.android_fx});
			putChannelInfo(GenreEnum.BIT_8_P,new String[]{context.getString(R.string.melody), context.getString(R.string.bass)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_bass});
			putChannelInfo(GenreEnum.BIT_8_HO,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.bass),context.getString(R.string.drum),context.getString(R.string.fx)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum, R.drawable.android_fx});
			putChannelInfo(GenreEnum.HIPHOP,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.pad),context.getString(R.string.pad),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_pad, R.drawable.choir_and_icon, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.CHILL,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.stacct_string),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_harp, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.AMBIENT,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.guitar),context.getString(R.string.pad), context.getString(R.string.bass),context.getString(R.string.drum),context.getString(R.string.fx)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_guitar, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum, R.drawable.android_fx});
			putChannelInfo(GenreEnum.TROPICAL_HOUSE,new String[]{context.getString(R.string.melody), context.getString(R.string.piano),context.getString(R.string.guitar),context.getString(R.string.pad), context.getString(R.string.bass),context.getString(R.string.drum),context.getString(R.string.fx)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_guitar, R.drawable.edit_ic_pad, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum, R.drawable.android_fx});
			putChannelInfo(GenreEnum.KIDS_FAST,new String[]{context.getString(R.string.melody),context.getString(R.string.piano),context.getString(R.string.bass),context.getString(R.string.drum),context.getString(R.string.percussion)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum, R.drawable.android_percussion_icon});
			putChannelInfo(GenreEnum.SLOW,new String[]{context.getString(R.string.melody),context.getString(R.string.piano),context.getString(R.string.guitar),context.getString(R.string.organ),context.getString(R.string.strings),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.android_trumpet_icon, R.drawable.edit_ic_piano, R.drawable.edit_ic_guitar, R.drawable.edit_ic_piano, R.drawable.edit_ic_string, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			// STRING_ORCHESTRA (8 entries), BOSSANOVA (10) and SYNTH_POP (9) are the genres that
			// exceed seven tracks, and putChannelInfo sizes its native buffers for exactly these
			// three.
			putChannelInfo(GenreEnum.STRING_ORCHESTRA,new String[]{context.getString(R.string.melody),context.getString(R.string.piano),context.getString(R.string.guitar),context.getString(R.string.organ),context.getString(R.string.strings),context.getString(R.string.strings),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_oboe, R.drawable.edit_ic_new_string,R.drawable.edit_ic_new_string,R.drawable.edit_ic_new_string,R.drawable.edit_ic_new_string,R.drawable.edit_ic_double_bass,R.drawable.edit_ic_double_bass,R.drawable.edit_ic_timpani});
			putChannelInfo(GenreEnum.STRING_BANQUET,new String[]{context.getString(R.string.melody),context.getString(R.string.clarinet),context.getString(R.string.bassoon),context.getString(R.string.stacct_string),context.getString(R.string.strings),context.getString(R.string.harp)}, new int[]{R.drawable.edit_ic_new_string, R.drawable.edit_ic_flute, R.drawable.edit_ic_clarinet, R.drawable.edit_ic_bassoon, R.drawable.edit_ic_harp, R.drawable.edit_ic_string});
			putChannelInfo(GenreEnum.HIPHOP_SNOW,new String[]{context.getString(R.string.melody),context.getString(R.string.flute),context.getString(R.string.bassoon),context.getString(R.string.piano),context.getString(R.string.organ),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_clarinet, R.drawable.edit_ic_flute, R.drawable.edit_ic_piano, R.drawable.edit_ic_piano, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.BOSSANOVA,new String[]{context.getString(R.string.melody),context.getString(R.string.organ),context.getString(R.string.piano),context.getString(R.string.stacct_string),context.getString(R.string.stacct_string),context.getString(R.string.guitar),context.getString(R.string.guitar),context.getString(R.string.guitar),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_piano, R.drawable.edit_ic_piano,R.drawable.edit_ic_new_choir, R.drawable.edit_ic_new_choir, R.drawable.edit_ic_guitar, R.drawable.edit_ic_guitar,R.drawable.edit_ic_guitar, R.drawable.edit_ic_bass, R.drawable.edit_ic_drum});
			putChannelInfo(GenreEnum.SYNTH_POP,new String[]{context.getString(R.string.melody),context.getString(R.string.melody),context.getString(R.string.synth),context.getString(R.string.organ),context.getString(R.string.piano),context.getString(R.string.piano),context.getString(R.string.strings),context.getString(R.string.bass),context.getString(R.string.drum)}, new int[]{R.drawable.edit_ic_melody, R.drawable.edit_ic_melody, R.drawable.edit_ic_pad, R.drawable.edit_ic_piano,R.drawable.edit_ic_piano, R.drawable.edit_ic_piano, R.drawable.edit_ic_harp, R.drawable.edit_ic_bass,R.drawable.edit_ic_drum});
		}
	}
	/**
	 * Fetches one genre's channel data from native code and stores the assembled array in the map.
	 * The map must already exist, which init ensures by creating it before the first call.
	 */
	private static void putChannelInfo(GenreEnum genreEnum,String[] instruments,int[] resources){
		int[] channels;
		// Six color slots, indexed below as i % 6.
		int[] colors = new int[]{
			R.color.instrument_1,
			R.color.instrument_2,
			R.color.instrument_3,
			R.color.instrument_4,
			R.color.instrument_5,
			R.color.instrument_6
				};
		int[] opColors = new int[]{
				R.color.instrument_1_op,
				R.color.instrument_2_op,
				R.color.instrument_3_op,
				R.color.instrument_4_op,
				R.color.instrument_5_op,
				R.color.instrument_6_op
					};
		// Buffers default to seven slots; the three larger genres get exactly their track count,
		// because the native call writes into these arrays and a Java array cannot grow.
		channels = new int[7];
		int[] channelNumber = new int[7];
		if(genreEnum == GenreEnum.STRING_ORCHESTRA){
			channels = new int[8];
			channelNumber = new int[8];
		}
		else if(genreEnum == GenreEnum.SYNTH_POP){
			channels = new int[9];
			channelNumber= new int[9];
		}
		else if(genreEnum == GenreEnum.BOSSANOVA){
			channels = new int[10];
			channelNumber = new int[10];
		}
		ArrayList<String[]> instrumentNamesInGenre = new ArrayList<String[]>();
		ArrayList<Integer[]> instrumentNumberInGenre = new ArrayList<Integer[]>();
		// the native side fills the arrays and lists and returns the channel count of the genre
		int channelCount = JNI.getChannelVolumes(genreEnum.toString(),channels,channelNumber,instrumentNamesInGenre,instrumentNumberInGenre);
		// One entry per reported channel. A count of 0 stores an empty array. A count beyond the
		// buffers, the name or icon lists, or the two filled lists ends in an index exception
		// inside the loop.
		GenreInstrumentInfo[] genreInstrumentInfo = new GenreInstrumentInfo[channelCount];
		for(int i = 0;i < genreInstrumentInfo.length;i++){
			// Worked example: for SYNTH_POP channel 7, colors[7 % 6] is instrument_2 and
			// opColors[1] is instrument_2_op; number takes channelNumber[7] and volume takes
			// channels[7].
			genreInstrumentInfo[i] = new GenreInstrumentInfo(genreEnum,i,instruments[i],resources[i],colors[i%6],opColors[i%6],channelNumber[i],channels[i],instrumentNamesInGenre.get(i),instrumentNumberInGenre.get(i));
		}
		// Replaces any array already held for the genre.
		genreInstrumentResourcesMap.put(genreEnum, genreInstrumentInfo);
	}
	
	/**
	 * Returns the number of channels the native side reported for the genre, building the map
	 * first if needed. A genre that init never registers gives a null lookup, and so a
	 * NullPointerException on .length.
	 */
	public static int genreStringOrderLength(Context context,GenreEnum genreEnum){
		if(genreInstrumentResourcesMap == null)
		init(context);
		return genreInstrumentResourcesMap.get(genreEnum).length;
	}
	
	
	
	/**
	 * Hands out the live map itself, or null if init has not run, so changes made through it
	 * affect every caller.
	 */
	public static Map<GenreEnum,GenreInstrumentInfo[]> getGenreInstrumentResourcesMap(){
		return genreInstrumentResourcesMap;
	}
}
