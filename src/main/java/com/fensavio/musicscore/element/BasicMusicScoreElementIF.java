/*
 * Marker type for score elements; it adds nothing beyond Serializable.
 */
package com.fensavio.musicscore.element;

import java.io.Serializable;

public interface BasicMusicScoreElementIF extends Serializable {

	public static final long serialVersionUID = 2555349119470251754L;

}
