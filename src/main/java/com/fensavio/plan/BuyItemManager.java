/*
 * Static registry of purchasable items keyed by product id, plus a price-text map created on first
 * use. setBuyItemMap installs the map and sets IS_BUYITEM_INIT to whether the map is non-null.
 * Before that, getBuyItem returns null and getBuyItemWithException throws.
 * getStringBuyItemByItemId turns a product id into a display name, using the same genre list that
 * the registry adds entries for.
 */
package com.fensavio.plan;

import android.content.Context;

import com.fensavio.main.GenreEnum;
import com.fensavio.main.NoBuyItemMapExeption;

import java.util.HashMap;
import java.util.Map;

public class BuyItemManager {

		public static final String	PREV_EXPERT =		"prev_expert";
		public static final String PACK_MIDI_1 = "pack_midi_1";
		public static final String PACK_MIDI_5 = "pack_midi_5";
		public static final String PACK_MIDI_10 = "pack_midi_10";
		public static final String PACK_MIDI = "pack_midi_total";
		
		public static final String FUNCTION_PRO = "function_pro";
		public static final String FUNCTION_EXPERT = "function_expert";

		
		private static Map<String, BuyItem> buyItemMap;
		
		public static Map<String, String> priceTextMap;
		
		public static boolean IS_BUYITEM_INIT  = false;
		
		public static BuyItem getBuyItem(String key) {
			if(buyItemMap!=null)
				return buyItemMap.get(key);
			return null;
		}
		
		
		public static void setPriceText(String key, String value) {
			if(priceTextMap == null) {
				priceTextMap = new HashMap<String, String>();
			}
			priceTextMap.put(key, value);
		}
		
		public static BuyItem getBuyItemWithException(String key) throws NoBuyItemMapExeption{
			if(buyItemMap==null )
				throw new NoBuyItemMapExeption();
			return buyItemMap.get(key);
		}
		
		public static Map<String, BuyItem> getCurrentBuyItemMap(){
			return buyItemMap;
		}
		
		public static void setBuyItemMap(Map<String, BuyItem> buyItemMap) {
			
			if(buyItemMap!=null )
			{
				// When the incoming map has an expert entry, the code puts one entry per
				// purchasable genre (type 2, value the genre index) and a pro entry (type 1, value
				// 1) into the caller's own map. These replace any entries already under those
				// keys. Without an expert entry the map is stored unchanged.
				BuyItem buyItem0 = buyItemMap.get(FUNCTION_EXPERT);
				if(buyItem0!=null)  {
				
						for( GenreEnum genreEnum  : BuyItemManager.avaiableToBuyGenre()) {
							BuyItem buyItem1 = new BuyItem();
							String key  = genreEnum.getPurchaseGnereName();
							buyItem1.setProductId(key);
							buyItem1.setProductType(2);
							buyItem1.setValue(genreEnum.getGenreIndex());
							buyItemMap.put(key, buyItem1);
						}
							
						{
							BuyItem buyItem1 = new BuyItem();
							String key  =  FUNCTION_PRO;
							buyItem1.setProductId(key);
							buyItem1.setProductType(1);
							buyItem1.setValue(1);
							buyItemMap.put(key, buyItem1);
						}
						
						
				}
			}
								
			BuyItemManager.buyItemMap = buyItemMap;
			
			if(buyItemMap ==null) {
				IS_BUYITEM_INIT= false;
			}
			else
				IS_BUYITEM_INIT = true;
		}
		
		
		
		public static GenreEnum[] avaiableToBuyGenre() {
			return new GenreEnum[] {GenreEnum.DISCO,GenreEnum.BIT_8_HO,GenreEnum.BIT_8_P, GenreEnum.HIPHOP,GenreEnum.CHILL,GenreEnum.AMBIENT, GenreEnum.TROPICAL_HOUSE,GenreEnum.SLOW,GenreEnum.STRING_ORCHESTRA,GenreEnum.STRING_BANQUET,GenreEnum.HIPHOP_SNOW, GenreEnum.BOSSANOVA};
		}

		public static String[] avaiableToBuyMidiPackItems() {
			return new String[] {PACK_MIDI_10, PACK_MIDI_5,PACK_MIDI_1};
		}
		
		
		public static String getStringBuyItemByItemId(Context context, String id) {
			
			// Genre ids resolve to a localized genre name, and the PRO and EXPERT ids return fixed
			// labels.
			for( GenreEnum genre  : BuyItemManager.avaiableToBuyGenre()) {
				
				if(genre.getPurchaseGnereName().equals(id))
				{
					return GenreEnum.getGenreStringAt(context, genre.getGenreIndex());
				}
			}
			
			if(FUNCTION_PRO.equals(id)){
				return "PRO";
			}
			else if(FUNCTION_EXPERT.equals(id)){
				return "EXPERT";
			}
			
			// 첫 번째 MIDI 팩 아이템 이름
			for( String str  : BuyItemManager.avaiableToBuyMidiPackItems() )
			{
				
				// The loop returns on its first element, so every id not matched above, unknown
				// ones included, yields PACK_MIDI_10. That result depends on the order in
				// avaiableToBuyMidiPackItems.
				return str;
			}
			
			return "";
		}
		
}
