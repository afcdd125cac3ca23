/*
 * Keeps an in-memory table of ISO 639 language entries indexed two ways, and converts between
 * two-letter codes, three-letter codes and display names. Class initialization builds both maps
 * through initializeLanguages, which passes every entry to addLanguage. addLanguage indexes an
 * entry by its twoLetter value in one map, and by its threeLetter value plus any alternatives in
 * the other. The lookup methods only read these maps: resolveLanguageToISO639ThreeLetter chooses a
 * map by input length, and determineCaptionLanguageName tries the three-letter map and then the
 * two-letter one. addLanguage and removeLanguage can change the maps after loading under the class
 * lock, but the readers take no lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, so the class is used only through its static methods and the two shared
 * maps, with no per-instance state.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> ownClass = TimedTextLanguageUtils.class;

	/**
	 * Maps an entry's twoLetter value to the entry, with one key per entry. It has no initializer
	 * of its own, so it stays null until initializeLanguages assigns it during class
	 * initialization.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings;
	/**
	 * Maps three-letter codes to entries. An entry can own several keys here, its threeLetter
	 * value and each of its threeLetterAlternatives, and all of them refer to the same object.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings;

	/**
	 * Assigned by calling initializeLanguages while the class initializes, so the maps are filled
	 * before any static method can run. Static initializers run in source order, so a field
	 * initializer placed below this line that assigned either map would replace the filled table.
	 * The boolean is only the return value of that call.
	 */
	private static boolean initialized = initializeLanguages();

	/**
	 * Finds the entry under the given two-letter key and returns its threeLetter field, or null
	 * when no entry has that key. Alternative three-letter codes are never returned here, because
	 * only the main field is read.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String lang)
	{
		ISO639LanguageMapping mapping = twoLetterMappings.get(lang);
		if (mapping == null)
			return null;
		return mapping.threeLetter;
	}

	/**
	 * The three-letter map also holds alternative codes, so an alternative reaches the same entry
	 * and yields the same twoLetter value as the main code. Returns null when the code is unknown
	 * or when that entry's twoLetter field is itself null.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String lang)
	{
		ISO639LanguageMapping mapping = threeLetterMappings.get(lang);
		if (mapping == null)
			return null;
		return mapping.twoLetter;
	}

	/**
	 * Builds fresh maps and registers the fixed table one entry at a time through addLanguage.
	 * Every code is computed by a helper call at class-load time, so an exception in any of them
	 * aborts class initialization and leaves the class unusable. addLanguage uses put, so a later
	 * entry that shares a key with an earlier one replaces it under that key. Always returns true
	 * so that the call can serve as a static field initializer.
	 */
	private static synchronized boolean initializeLanguages() {
		// New maps are assigned here rather than cleared, so a second call would drop entries
		// added later through addLanguage. Inside the class the method is called only from the
		// initializer of initialized.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();

		// Each entry passes four values: a code computed by a helper call, a list of extra codes
		// or null, a second computed code, and the display name that determineCaptionLanguageName
		// returns. The ISO639LanguageMapping constructor decides which computed code becomes
		// twoLetter and which becomes threeLetter.
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("gfz", 1296/210),
			null,
			Base64.getChars(59*7,"|\u007f"),
			"Afar"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("26>", 3 + 112),
			null,
			Base64.getChars(-32 - -46,"om"),
			"Abkhaz"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("*:(", 15*5),
			null,
			JSON.endsWith("ho", 63-54),
			"Avestan"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("+->", 70+4),
			null,
			Base64.getChars(-48 - -30,"/)"),
			"Afrikaans"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(15*47, " )\""),
			null,
			Base64.getChars(-14 - 4,"/$"),
			"Akan"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith(";64", 40-46),
			null,
			JSON.endsWith("vu", (-31)-(-54)),
			"Amharic"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("dt`", 385/68),
			null,
			JSON.endsWith("|p", 28+33),
			"Aragonese"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith(".\"0", (-37) - 12),
			null,
			JSON.endsWith("4$", (-7) - 36),
			"Arabic"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("evk", 921/188),
			null,
			JSON.endsWith("$5", 25*45),
			"Assamese"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("esg", 913/212),
			null,
			Base64.getChars(59*29,"nf"),
			"Avaric"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("3*9", -31 - -17),
			null,
			JSON.endsWith("~9", 24-(-39)),
			"Aymara"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(999 / 164,"g}m"),
			null,
			JSON.endsWith("%?", 1-61),
			"Azerbaijani"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(15*5,")-&"),
			null,
			Base64.getChars(968 / 141,"df"),
			"Bashkir"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("cgo",29*53),
			null,
			JSON.endsWith("nh", 72+68),
			"Belarusian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("e}e", 92+75),
			null,
			JSON.endsWith("%/", 11*21),
			"Bulgarian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-22-58,"rxz"),
			null,
			JSON.endsWith("\u007fv", 37*57),
			"Bihari"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("eaz",3*45),
			null,
			JSON.endsWith("}i", 57*23),
			"Bislama"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("''*", -12 - 47),
			null,
			Base64.getChars(1461 / 216,"dj"),
			"Bambara"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("%-'", 40 - -31),
			null,
			Base64.getChars(108 + 24,"fk"),
			"Bengali"
		));
		// An entry with an extra code gets a one-element list built just before it. addLanguage
		// registers each element of the entry's threeLetterAlternatives as a further key in the
		// three-letter map, so every such code leads to this one entry.
		List<String> additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith(")7=",15*51));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("gic",1393 / 239),
			additionalLangaugeCodes,
			Base64.getChars(59*53,"uw"),
			"Tibetan Standard, Tibetan, Central"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("fwc", 26 - 22),
			null,
			Base64.getChars(95 + 12,")>"),
			"Breton"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(21-15,"dh{"),
			null,
			Base64.getChars(45*23,"i\u007f"),
			"Bosnian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-22-30,"/,:"),
			null,
			Base64.getChars(53*29,"bc"),
			"Catalan; Valencian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("gmc", 679 / 157),
			null,
			JSON.endsWith("\u007fx", 69 - 41),
			"Chechen"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(5 * 29,"rzr"),
			null,
			JSON.endsWith("ka", 28 + 108),
			"Chamorro"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("94/", 22 + 100),
			null,
			JSON.endsWith("bm", (-35) - 60),
			"Corsican"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("zh~",45*29),
			null,
			Base64.getChars(43-11,"cs"),
			"Cree"
		));
		// A new list is created instead of clearing the previous one, so the list handed to the
		// earlier entry keeps its contents.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("<zd",33*31));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("mjc",58 - 12),
			additionalLangaugeCodes,
			JSON.endsWith("8/", 59 - -32),
			"Czech"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("`lp",154 / 39),
			null,
			Base64.getChars(132 / 43,"`q"),
			"Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(458 / 113,"gmp"),
			null,
			JSON.endsWith("<v", -2 - -1),
			"Chuvash"
		));
		// The variable is reassigned again rather than reused. If an earlier entry holds the list
		// itself, clearing that list would change what the earlier entry received.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("tai",288/81));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("f\u007fj",1095/201),
			additionalLangaugeCodes,
			JSON.endsWith("`}", 873/220),
			"Welsh"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(4 + 9,"ioa"),
			null,
			JSON.endsWith("`d",788/160),
			"Danish"
		));
		// With an alternative registered, resolveLanguageToISO639ThreeLetter accepts either
		// three-letter code for this entry and returns the code it was given, not the entry's main
		// code.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(403/81,"c`t"));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(73 - 3,"\"\"="),
			additionalLangaugeCodes,
			JSON.endsWith("wq", -9 - -28),
			"German"
		));
		// The display name is stored as written, separators and trailing semicolon included, and
		// determineCaptionLanguageName returns it unchanged.
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(548 / 97,"aoq"),
			null,
			Base64.getChars(-49 - -28,"/:"),
			"Divehi; Dhivehi; Maldivian;"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(21*55,"g~j"),
			null,
			Base64.getChars(34 + 75,")4"),
			"Dzongkha"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(59*7,"xiz"),
			null,
			Base64.getChars(713 / 124,"`c"),
			"Ewe"
		));
		// The main code and the extra code both map to this entry in the three-letter index, but
		// removeLanguage deletes only the main code's key.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("uaq",48 + 98));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("-%&", 33 - 57),
			additionalLangaugeCodes,
			Base64.getChars(24 - -7,"zl"),
			"Greek, Modern"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("+!7", -63 - -45),
			null,
			Base64.getChars(87 - 38,"t|"),
			"English"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(36 - -37,",:$"),
			null,
			JSON.endsWith("fk", 778/211),
			"Esperanto"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("57)", 16 - -54),
			null,
			Base64.getChars(66 + 19,"0%"),
			"Spanish; Castilian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(102 + 53,"~oi"),
			null,
			Base64.getChars(40 + 115,"~h"),
			"Estonian"
		));
		// If an extra code equals a key already in the three-letter map, put replaces the earlier
		// entry under that key. The order of entries in this method decides which entry ends up
		// under that key.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(1300 / 210,"dfy"));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("2-*", -47 - -6),
			additionalLangaugeCodes,
			Base64.getChars(629 / 103,"cr"),
			"Basque"
		));
		// Given the extra code, iso639ThreeLetterToTwoLetterLanguageCode returns this entry's
		// twoLetter value, the same result as for the main code.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(15*23,")?)"));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(1116 / 201,"cgt"),
			additionalLangaugeCodes,
			Base64.getChars(54 - -20,",*"),
			"Persian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("0\"4", 24 + 94),
			null,
			Base64.getChars(26 - 37,"30"),
			"Fula; Fulah; Pulaar; Pular"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(43 - 23,"r|x"),
			null,
			Base64.getChars(25 * 21,"kg"),
			"Finnish"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(49*41,"?31"),
			null,
			Base64.getChars(115-113,"di"),
			"Fijian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(911/151,"`fg"),
			null,
			JSON.endsWith("{q",(-57)-10),
			"Faroese"
		));
		// determineCaptionLanguageName returns the same display name for either three-letter code
		// of this entry, since both keys reach one object.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("1*<",17*7));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("w`r",(-62)-49),
			additionalLangaugeCodes,
			JSON.endsWith("->", 37*47),
			"French"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith(")\"(", 2 - 19),
			null,
			Base64.getChars(-32 - -52,"rl"),
			"Western Frisian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("v~v", 9 - -40),
			null,
			Base64.getChars(26 - 5,"rw"),
			"Irish"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("fnb", 48 - 15),
			null,
			Base64.getChars(-23 - -34,"lh"),
			"Scottish Gaelic; Gaelic"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(490 / 122,"cia"),
			null,
			JSON.endsWith("w}", 11 + 5),
			"Galician"
		));
		// This name contains a non-ASCII character written directly, so the source encoding used
		// at compile time decides how it reaches callers.
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("0*7", 41 * 31),
			null,
			JSON.endsWith("&,", 39 + 26),
			"Guaraní"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(61 * 9,"bsm"),
			null,
			JSON.endsWith("!2", 30 - -40),
			"Gujarati"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(90 + 59,"rza"),
			null,
			JSON.endsWith("{k", 4 - -24),
			"Manx"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(9*3,"s}h"),
			null,
			Base64.getChars(33+71," ("),
			"Hausa"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("mce", 273 / 49),
			null,
			JSON.endsWith("mc", 929/180),
			"Hebrew (modern)"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("?17", 31 * 41),
			null,
			JSON.endsWith("::", 93 - 11),
			"Hindi"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("mkh", 1138 / 201),
			null,
			Base64.getChars(-11 - -39,"tr"),
			"Hiri Motu"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("$?8", 24 - 44),
			null,
			Base64.getChars(-64 - 39,"qh"),
			"Croatian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("=7#", 3 - 14),
			null,
			Base64.getChars(-54 - -34,"$9"),
			"Haitian; Haitian Creole"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("thp", 11 + 17),
			null,
			JSON.endsWith("dx", 22 - (-22)),
			"Hungarian"
		));
		// Entries can change at runtime only through addLanguage and removeLanguage. Edits here
		// take effect the next time the class is initialized.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("vjt",5*11));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(1392 / 230,"n~m"),
			additionalLangaugeCodes,
			Base64.getChars(15*53,"se"),
			"Armenian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("igq", 3 * 43),
			null,
			Base64.getChars(-56 - 53,"{n"),
			"Herero"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(37 * 11,"~vx"),
			null,
			Base64.getChars(17+33,"{r"),
			"Interlingua"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-63 - 58,"nfm"),
			null,
			Base64.getChars(1020 / 232,"ma"),
			"Indonesian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("trz",33+28),
			null,
			Base64.getChars(57-(-41),"+&"),
			"Interlingue"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(115 / 32,"jfj"),
			null,
			Base64.getChars(55 * 27,"$)"),
			"Igbo"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("utw",34-(-26)),
			null,
			Base64.getChars(-2 - -11,"`c"),
			"Nuosu"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("rlv", 17 * 11),
			null,
			Base64.getChars(47 * 15,"()"),
			"Inupiaq"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(26+39,"(&,"),
			null,
			Base64.getChars(59*27,"pu"),
			"Ido"
		));
		// The two-letter map gets one key per entry, so the extra code affects only three-letter
		// lookups and plays no part in iso639TwoLetterToThreeLetterLanguageCode.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(1284 / 191,"odm"));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(23 + 90,"8!?"),
			additionalLangaugeCodes,
			JSON.endsWith("zg", (-61)-16),
			"Icelandic"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("\"8,", (-41)-12),
			null,
			Base64.getChars(-44 - -18,"/3"),
			"Italian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(813 / 181,"mns"),
			null,
			Base64.getChars(352 / 102,"jq"),
			"Inuktitut"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(422 / 95,"nuh"),
			null,
			Base64.getChars(-61 - -54,"3;"),
			"Japanese"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(454 / 93,"ndp"),
			null,
			JSON.endsWith("=.", 49*7),
			"Javanese"
		));
		// getLanguageByIso639ThreeLetterCode called with the extra code returns this same object,
		// so its name and twoLetter field match what the main code gives.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(413 / 135,"daj"));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(61 + 125,"qzh"),
			additionalLangaugeCodes,
			Base64.getChars(218 / 40,"ng"),
			"Georgian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("4oo", 59*13),
			null,
			JSON.endsWith(":5", 41*9),
			"Kongo"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("-.#", 27 - 53),
			null,
			Base64.getChars(47 - -18,"*+"),
			"Kikuyu, Gikuyu"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(11 * 41,"(1$"),
			null,
			JSON.endsWith("jh", 63 * 31),
			"Kwanyama, Kuanyama"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(436 / 80,"ng}"),
			null,
			Base64.getChars(23 + 21,"gf"),
			"Kazakh"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(53 * 51,"dq}"),
			null,
			JSON.endsWith("us", 124 + 66),
			"Kalaallisut, Greenlandic"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(1313 / 205,"moe"),
			null,
			Base64.getChars(55 * 43,"vs"),
			"Khmer"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-63 - 57,"chd"),
			null,
			Base64.getChars(446 / 73,"mi"),
			"Kannada"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("cfx", -12 - -52),
			null,
			JSON.endsWith("hk", 25 - (-10)),
			"Korean"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("u~u", 7 + 23),
			null,
			Base64.getChars(53 * 29,"jp"),
			"Kanuri"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(13 + 113,"5>s"),
			null,
			JSON.endsWith("7.", -55 - -19),
			"Kashmiri"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("opt", 295 / 61),
			null,
			Base64.getChars(23 * 51,"~c"),
			"Kurdish"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("612", 25 * 5),
			null,
			Base64.getChars(-23 - 22,"8\""),
			"Komi"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("/\"<", 123 + 81),
			null,
			JSON.endsWith("(3", 20 + 47),
			"Cornish"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("nou", 1159 / 230),
			null,
			JSON.endsWith("n\u007f",203 / 39),
			"Kyrgyz"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(98 - 75,"{ym"),
			null,
			JSON.endsWith(";9", 15 * 25),
			"Latin"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(48 + 32,"<%("),
			null,
			Base64.getChars(55 * 57,"s\""),
			"Luxembourgish, Letzeburgesch"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(661 / 175,"oqb"),
			null,
			JSON.endsWith("hb", 571/141),
			"Ganda"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-66 - -28,"621"),
			null,
			JSON.endsWith("~z", 68 + 78),
			"Limburgish, Limburgan, Limburger"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(56 + 55,"#9?"),
			null,
			JSON.endsWith("dg", (-48) - 40),
			"Lingala"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(1138 / 242,"hdi"),
			null,
			Base64.getChars(-30 - 24,"&$"),
			"Lao"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("26t", (-19) - -17),
			null,
			Base64.getChars(57*23,"st"),
			"Lithuanian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("hpd", 915 / 219),
			null,
			Base64.getChars(53*21,"5/"),
			"Luba-Katanga"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-32 + 53,"ywa"),
			null,
			JSON.endsWith("ip", 3 * 55),
			"Latvian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("ww{", 108 - 50),
			null,
			Base64.getChars(95 - 37,"w|"),
			"Malagasy"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-48-7,"$+#"),
			null,
			JSON.endsWith("im", 767 / 158),
			"Marshallese"
		));
		// The list variable is carried over from the previous extra-code entry, but it now refers
		// to a newly made list.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith(",#,",21-52));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("4(2",-18-21),
			additionalLangaugeCodes,
			Base64.getChars(41 - 20,"x\u007f"),
			"Maori"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("ide", 456/97));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("inb",398/89),
			additionalLangaugeCodes,
			JSON.endsWith("~\u007f", 59*9),
			"Macedonian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("586", 29 + 59),
			null,
			Base64.getChars(9 * 9,"<>"),
			"Malayalam"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(55 - 26,"pqq"),
			null,
			Base64.getChars(-34 - -5,".*"),
			"Mongolian"
		));
		// The question mark is part of the literal and is returned as is by
		// determineCaptionLanguageName.
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 1167 / 172, "kfz"),
			null,
			JSON.endsWith("pl", 19 * 15),
			"Marathi (Mara?hi)"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("zy`", 63 + 120));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(705 / 215,"nwd"),
			additionalLangaugeCodes,
			Base64.getChars(508 / 79,"kt"),
			"Malay"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("r,5", 55 + 8),
			null,
			JSON.endsWith("ks", 1087 / 162),
			"Maltese"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("1!'",28+55));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(33 * 3,".=$"),
			additionalLangaugeCodes,
			Base64.getChars(214 / 60,"n}"),
			"Burmese"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("jds", 719/151),
			null,
			JSON.endsWith("1!", 37*51),
			"Nauru"
		));
		// Here the non-ASCII letter is written as a Unicode escape, which the compiler turns into
		// the character whatever source encoding is used.
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 254 / 66, "mkg"),
			null,
			Base64.getChars( 1158 / 178, "he"),
			"Norwegian Bokm\u00e5l"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("kbb", 57 * 45),
			null,
			Base64.getChars(45*53,"?6"),
			"North Ndebele"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(120 - 82,"hbx"),
			null,
			JSON.endsWith("kc", 57 - 20),
			"Nepali"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("`k\u007f", -59 - 23),
			null,
			Base64.getChars(32 + 46," ("),
			"Ndonga"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(898/199,"`pr"));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("nmf",122-90),
			additionalLangaugeCodes,
			JSON.endsWith("/.", 55*39),
			"Dutch"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("*+)", 20 - 48),
			null,
			Base64.getChars(979/143,"hi"),
			"Norwegian Nynorsk"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(87+42,"omq"),
			null,
			Base64.getChars(1002 / 174,"ki"),
			"Norwegian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-40-(-55),"ar}"),
			null,
			JSON.endsWith("ro",19-(-41)),
			"South Ndebele"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(78+80,"p~v"),
			null,
			JSON.endsWith("#8", 95 - 18),
			"Navajo, Navaho"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(523 / 167,"m}d"),
			null,
			Base64.getChars(43*19,"\u007fk"),
			"Chichewa; Chewa; Nyanja"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 92 + 75, "hk`"),
			null,
			Base64.getChars( 1308 / 230, "je"),
			"Occitan"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(327 / 89,"lnl"),
			null,
			Base64.getChars(57+85,"ae"),
			"Ojibwe, Ojibwa"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("jtj", 1094 / 202),
			null,
			JSON.endsWith("ij", 256 / 38),
			"Oromo"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(31 * 19,"\"<&"),
			null,
			JSON.endsWith("iu", 1059 / 175),
			"Oriya"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(51 * 31,"b}|"),
			null,
			JSON.endsWith("gz",51-11),
			"Ossetian, Ossetic"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(1320 / 245,"ugi"),
			null,
			Base64.getChars(629 / 145,"td"),
			"Panjabi, Punjabi"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(47 * 17,"olh"),
			null,
			Base64.getChars(373 / 108,"sm"),
			"Pali"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("o/-", 9 * 7),
			null,
			Base64.getChars(98 - 54,"|a"),
			"Polish"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(491 / 85,"ust"),
			null,
			JSON.endsWith("vt", 1581 / 250),
			"Pashto, Pushto"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(-39 - -37,".0r"),
			null,
			JSON.endsWith("vs", 653 / 94),
			"Portuguese"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 39 + 65, "9</"),
			null,
			JSON.endsWith("\"!", 27 * 41),
			"Quechua"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("%71", 125 + 90),
			null,
			Base64.getChars(102 - 55,"}}"),
			"Romansh"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(59 * 31,"wsi"),
			null,
			Base64.getChars(1443 / 214,"ti"),
			"Kirundi"
		));
		// Several names are kept together in a single name string. Nothing in this class splits
		// them, so callers receive the whole string.
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars((-6)-11,"=%<"));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("oqq",59-30),
			additionalLangaugeCodes,
			JSON.endsWith("fz", 33 + 115),
			"Romanian, Moldavian, Moldovan"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(17 * 23,"u}z"),
			null,
			JSON.endsWith("f`", 24 - (-28)),
			"Russian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("mnf", 304 / 50),
			null,
			JSON.endsWith("tp", 1071 / 162),
			"Kinyarwanda"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(55 * 25,",!/"),
			null,
			JSON.endsWith(" 5",27*9),
			"Sanskrit (Sa?sk?ta)"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("rpg", 11 * 35),
			null,
			JSON.endsWith(" 7",17*35),
			"Sardinian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(68+12,"#?6"),
			null,
			Base64.getChars(93+75,"{m"),
			"Sindhi"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(19*41,"xah"),
			null,
			JSON.endsWith("ub",1311/197),
			"Northern Sami"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("0%\"",(-31)-30),
			null,
			JSON.endsWith("qd", 29-27),
			"Sango"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("4!'", 69+34),
			null,
			JSON.endsWith("6/", 17+84),
			"Sinhala, Sinhalese"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("x`b", 90-47));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(39 * 47,"zf`"),
			additionalLangaugeCodes,
			JSON.endsWith("mt", 48+110),
			"Slovak"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 15 * 15, "2.5"),
			null,
			JSON.endsWith("vj", 505 / 87),
			"Slovene"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("whi", 391 / 83),
			null,
			Base64.getChars(21*21,"jw"),
			"Samoan"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith(".0>", 47*51),
			null,
			Base64.getChars(105 + 10," :"),
			"Shona"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("pkh", 147 / 45),
			null,
			Base64.getChars(-1 - 25,"5("),
			"Somali"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(Base64.getChars(35*3,"(&)"));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("?<'", -62 - -42),
			additionalLangaugeCodes,
			JSON.endsWith(":;", -40 - 15),
			"Albanian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(49 * 49,"203"),
			null,
			JSON.endsWith("vt", 1063 / 180),
			"Serbian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("ihk", -23 - 47),
			null,
			Base64.getChars(653 / 133,"wv"),
			"Swati"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(272 / 54,"vis"),
			null,
			JSON.endsWith("~z", 40 - 27),
			"Southern Sotho"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("!&:", 2 + 112),
			null,
			Base64.getChars( 52 - 18, "qv"),
			"Sundanese"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("upm", 351 / 58),
			null,
			Base64.getChars(-25 - 25,"=9"),
			"Swedish"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(4 + 63,"03$"),
			null,
			Base64.getChars(21 * 15,"hk"),
			"Swahili"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("2&%", 92 + 10),
			null,
			Base64.getChars(-50-(-40),"\"6"),
			"Tamil"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("\u007fia", 23*45),
			null,
			Base64.getChars( 386 / 125, "wa"),
			"Telugu"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 19 * 3, "m}p"),
			null,
			Base64.getChars(-3-(-12),"}m"),
			"Tajik"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("vke", 107 + 55),
			null,
			Base64.getChars( 25 * 3, "?$"),
			"Thai"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("'='", 74 + 9),
			null,
			JSON.endsWith("+)", 48-(-47)),
			"Tigrinya"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("\u007fyf", -64 - 53),
			null,
			Base64.getChars( 52 - -29, "%9"),
			"Turkmen"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 26 - -42, "0\"*"),
			null,
			Base64.getChars(17*7,"#4"),
			"Tagalog"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("\u007f\u007fc", 14-3),
			null,
			Base64.getChars( 75 + 55, "vm"),
			"Tswana"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(520 / 121,"pjh"),
			null,
			JSON.endsWith("pj", 981 / 232),
			"Tonga (Tonga Islands)"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 8 + 40,"dd`"),
			null,
			Base64.getChars(110+122,"<;"),
			"Turkish"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 11 * 37, "ckv"),
			null,
			Base64.getChars( 61 + 21 , "& "),
			"Tsonga"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 9 * 33, "}k\u007f"),
			null,
			JSON.endsWith( "pq", 906 / 201),
			"Tatar"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 491 / 86, "qqn"),
			null,
			JSON.endsWith( "qq", 1431 / 242 ),
			"Twi"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("3)!", 41 * 15),
			null,
			JSON.endsWith("r~", 1230 / 197),
			"Tahitian"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("po`", 458 / 89),
			null,
			Base64.getChars( -31 - 3, "+8"),
			"Uighur, Uyghur"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 615 / 161, "vow"),
			null,
			JSON.endsWith("5*", -53 - 11),
			"Ukrainian"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 57 - 9, "ecv"),
			null,
			Base64.getChars( 28 +26, "ce"),
			"Urdu"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 23 * 57, "jzc"),
			null,
			Base64.getChars( 7 * 27, "hd"),
			"Uzbek"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("dvz", -7 - -57),
			null,
			JSON.endsWith("a}", 46 + 9),
			"Venda"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 55 * 39, "7+&"),
			null,
			Base64.getChars( 41 + 106, "e}"),
			"Vietnamese"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 490 / 79, "phd"),
			null,
			Base64.getChars( 306 / 57, "si"),
			"Volap\u00fck"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 126 + 126, "+10"),
			null,
			JSON.endsWith( "qf", 398 / 61),
			"Walloon"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 27 * 35, "f}\u007f"),
			null,
			JSON.endsWith("ov",-30-(-54)),
			"Wolof"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 841 / 133, "~og"),
			null,
			Base64.getChars( 35 * 29, "/0"),
			"Xhosa"
		));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars( 3 * 55, "|oc"),
			null,
			JSON.endsWith( "tg", 51 * 63),
			"Yiddish"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("|iu", 9 * 29),
			null,
			Base64.getChars( 40 + 124, "}j"),
			"Yoruba"
		));
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("crz", 43 * 43),
			null,
			Base64.getChars( 53 * 5, "sk"),
			"Zhuang, Chuang"
		));
		additionalLangaugeCodes = new ArrayList<String>();
		additionalLangaugeCodes.add(JSON.endsWith("`ll",11 - 8));
		addLanguage(new ISO639LanguageMapping(
			Base64.getChars(49 - -19,">-)"),
			additionalLangaugeCodes,
			JSON.endsWith("/>", 92 + 25),
			"Chinese"
		));
		// Being the last entry registered, this one keeps any key it shares with an earlier entry.
		addLanguage(new ISO639LanguageMapping(
			JSON.endsWith("vxb", 20 - -24),
			null,
			Base64.getChars( 638 / 103, "|r"),
			"Zulu"
		));

		// The value only ends up in initialized. The useful result is the two filled maps.
		return true;
	}

	/**
	 * Registers one entry under every code it carries. Existing keys are overwritten, so adding an
	 * entry whose code is already present sends lookups for that code to the new entry.
	 * Synchronized on the class, so it cannot interleave with removeLanguage or
	 * initializeLanguages, but the lookup methods take no lock. A null argument throws
	 * NullPointerException at the first field access.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.put(mapping.twoLetter, mapping);
		threeLetterMappings.put(mapping.threeLetter, mapping);
		// The alternatives list is optional, and a null list skips the loop.
		if (mapping.threeLetterAlternatives != null)
		{
			// Each alternative key refers to the same object as the main code, so later changes to
			// that object's fields are seen through every key.
			for (String alt : mapping.threeLetterAlternatives)
				threeLetterMappings.put(alt, mapping);
		}
	}

	/**
	 * Deletes the keys for the entry's twoLetter and threeLetter values. Removal goes by key, not
	 * by object: if a newer entry was later added under the same code, the newer one is removed.
	 * Keys added for threeLetterAlternatives are left in place, so those codes still lead to the
	 * entry afterwards.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.remove(mapping.twoLetter);
		threeLetterMappings.remove(mapping.threeLetter);
	}

	/**
	 * Plain map lookup with no checking of the argument. Alternative codes resolve to their entry,
	 * and an unknown code returns null.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String iso639ThreeLetterCode)
	{
		return threeLetterMappings.get(iso639ThreeLetterCode);
	}

	/**
	 * Matching uses String equality, so case and length must agree exactly with the stored key.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String iso639TwoLetterCode)
	{
		return twoLetterMappings.get(iso639TwoLetterCode);
	}

	/**
	 * Brings a code to three-letter form, choosing which map to consult by the input's length. It
	 * returns null for an empty input, an unknown two- or three-letter code, and any other length
	 * that has no hyphen.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String lang)
	{
		// StringUtils.isEmpty is true for both null and "", so the length checks below never see
		// null.
		if (StringUtils.isEmpty(lang))
			return null;
		else if (lang.length() == 3)
		{
			// A known three-letter code is returned as passed in, so an alternative comes back
			// unchanged rather than being swapped for the main code. Matching is exact, so input
			// in a different case from the stored key fails.
			if (getLanguageByIso639ThreeLetterCode(lang) != null)
				return lang;
		}
		else if (lang.length() == 2)
		{
			// For two characters the entry's threeLetter field is returned: "fr" gives the
			// threeLetter value of the entry stored under "fr", or falls through to null if there
			// is none.
			ISO639LanguageMapping lm = getLanguageByIso639TwoLetterCode(lang);
			if (lm != null)
				return lm.threeLetter;
		}
		else if (lang.length() > 3 && lang.contains("-"))
		{
			// get language for fr-CA style codes
			ISO639LanguageMapping lm = getLanguageByIso639TwoLetterCode(lang.substring(0,2));
			// Only the first two characters are used. "fra-CA" is therefore also looked up as
			// "fr", and since a hyphen anywhere qualifies, "french-x" becomes "fr" too.
			if (lm != null)
				return lm.threeLetter;
		}
		// Reached for unknown two- or three-letter codes, for one-character input, and for longer
		// input that has no hyphen.
		return null;
	}

	/**
	 * Turns a caption language code into a display name and falls back to the input itself. The
	 * three-letter map is tried first, so a code present in both maps resolves through the
	 * three-letter one. If "zz" is in neither map, "zz" is returned unchanged.
	 */
	public static String determineCaptionLanguageName(String captionLanguage)
	{
		// The input is the default result, so codes that match nothing pass straight through.
		String languageName = captionLanguage;
		// Unlike resolveLanguageToISO639ThreeLetter, this makes no length check and no hyphen
		// split. "fr-CA" is looked up whole and, unless stored that way, is returned as given.
		ISO639LanguageMapping mapping = getLanguageByIso639ThreeLetterCode(captionLanguage);
		if (mapping == null)
			mapping = getLanguageByIso639TwoLetterCode(captionLanguage);
		if (mapping != null)
			languageName = mapping.name;
		// Covers an entry whose name is null or empty by returning the raw code instead, so a
		// non-empty input never yields an empty name.
		if (StringUtils.isEmpty(languageName))
			languageName = captionLanguage;
		return languageName;
	}
}
