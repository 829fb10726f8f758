/*
 * Names the purchasable item identifiers; toString returns each item's store identifier string
 * rather than the constant name.
 */
package com.fensavio.plan.a;

public  enum  ItemIDEnum {
  SKU_INFINATE_STORE_SONGS ("infinite_store_songs"),
  SKU_SC_MIDI_EXPORT_A_MONTH ("sc_midi_export_a_month");

  private String itemString;
  ItemIDEnum(String value){
    itemString = value;
  }

  @Override
  public String toString() {
    return itemString;
  }
}
