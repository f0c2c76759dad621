/*
 * Builds a fixed, read-only catalogue of songs and offers two lookups over it. Each entry goes
 * through the private song helper, which turns every measures string into a phrase with
 * Notes.phrase, adds fingers with Notes.assignFingers, and stores a composer as the song's origin.
 * The list is built once, when SongLibrary is first touched, and nothing changes it afterwards.
 * byId and getCategories only read it, so the order of the list decides which song byId finds and
 * the order of the categories that getCategories returns.
 */
package com.ixtavel.pianostars.music

/**
 * The song library.
 *
 * Each melody line is a whitespace-separated list of `NOTE:DURATION:SYLLABLE` tokens.
 */

object SongLibrary {

    /**
     * The four category constants are the only values passed as category below, and each is used
     * by at least one song, so getCategories returns exactly these four strings. They are
     * compile-time constants, so declaring them above songs is not needed for the list to see
     * them. distinct compares them by string content, so a song given an equal literal instead of
     * the constant would still fall into the same category.
     */
    const val NURSERY = "Nursery Rhymes"
    /**
     * First used by merrily, the third song, so it comes second in getCategories.
     */
    const val FOLK = "Folk Songs"
    /**
     * First used by jingle_bells, which comes after ode_to_joy, so this category is returned last
     * by getCategories.
     */
    const val HOLIDAY = "Holiday"
    /**
     * Only ode_to_joy uses this category. Removing that song would drop Classics from
     * getCategories.
     */
    const val CLASSIC = "Classics"

    /**
     * Holds 27 songs, and their ids are all different. Each measures string becomes one phrase, so
     * Hot Cross Buns yields 3 phrases and Twinkle yields 6. Some notes carry a digit (G3, A3, B3,
     * C5) and others are bare letters. The duration codes in use are q, h, w, e, dq and dh. The
     * library passes all of these to Notes.phrase unchanged, and syllables such as "pen-" or "_"
     * are kept exactly as written. A new song goes in as another song(...) call. Its id must not
     * repeat an existing one, because byId returns the first match. Where it sits in the list can
     * also move its category in getCategories.
     */
    val songs: List<Song> = listOf(

        song(
            id = "hot_cross_buns",
            title = "Hot Cross Buns",
            emoji = "🥐",
            category = NURSERY,
            bpm = 96,
            measures = arrayOf(
                "E:q:Hot D:q:cross C:h:buns E:q:Hot D:q:cross C:h:buns",
                "C:q:One C:q:a C:q:pen- C:q:ny D:q:two D:q:a D:q:pen- D:q:ny",
                "E:q:Hot D:q:cross C:h:buns"
            ),
        ),

        song(
            id = "mary_lamb",
            title = "Mary Had a Little Lamb",
            emoji = "🐑",
            category = NURSERY,
            bpm = 100,
            measures = arrayOf(
                "E:q:Ma- D:q:ry C:q:had D:q:a E:q:lit- E:q:tle E:h:lamb",
                "D:q:lit- D:q:tle D:h:lamb E:q:lit- G:q:tle G:h:lamb",
                "E:q:Ma- D:q:ry C:q:had D:q:a E:q:lit- E:q:tle E:q:lamb E:q:its",
                "D:q:fleece D:q:was E:q:white D:q:as C:w:snow"
            ),
            aliases = listOf("mary had a lamb", "little lamb"),
        ),

        song(
            id = "merrily",
            title = "Merrily We Roll Along",
            emoji = "🚣",
            category = FOLK,
            bpm = 100,
            measures = arrayOf(
                "E:q:Mer- D:q:ri- C:q:ly D:q:we E:q:roll E:q:a- E:h:long",
                "D:q:roll D:q:a- D:h:long E:q:roll G:q:a- G:h:long",
                "E:q:Mer- D:q:ri- C:q:ly D:q:we E:q:roll E:q:a- E:h:long",
                "D:q:o'er D:q:the E:q:deep D:q:blue C:w:sea"
            ),
        ),

        song(
            id = "twinkle",
            title = "Twinkle Twinkle Little Star",
            emoji = "⭐",
            category = NURSERY,
            bpm = 96,
            measures = arrayOf(
                "C:q:Twin- C:q:kle G:q:twin- G:q:kle A:q:lit- A:q:tle G:h:star",
                "F:q:How F:q:I E:q:won- E:q:der D:q:what D:q:you C:h:are",
                "G:q:Up G:q:a- F:q:bove F:q:the E:q:world E:q:so D:h:high",
                "G:q:Like G:q:a F:q:dia- F:q:mond E:q:in E:q:the D:h:sky",
                "C:q:Twin- C:q:kle G:q:twin- G:q:kle A:q:lit- A:q:tle G:h:star",
                "F:q:How F:q:I E:q:won- E:q:der D:q:what D:q:you C:h:are"
            ),
            aliases = listOf("twinkle little star", "twinkle twinkle"),
        ),

        song(
            id = "baa_baa",
            title = "Baa Baa Black Sheep",
            emoji = "🐏",
            category = NURSERY,
            bpm = 96,
            measures = arrayOf(
                "C:q:Baa C:q:baa G:q:black G:q:sheep A:e:have A:e:you A:e:a- A:e:ny G:h:wool",
                "F:q:Yes F:q:sir E:q:yes E:q:sir D:q:three D:q:bags C:h:full"
            ),
            aliases = listOf("black sheep"),
        ),

        song(
            id = "abc",
            title = "The Alphabet Song",
            emoji = "🔤",
            category = NURSERY,
            bpm = 96,
            measures = arrayOf(
                "C:q:A C:q:B G:q:C G:q:D A:q:E A:q:F G:h:G",
                "F:q:H F:q:I E:q:J E:q:K D:e:L D:e:M D:e:N D:e:O C:h:P",
                "G:q:Q G:q:R F:h:S E:q:T E:q:U D:h:V",
                "G:e:W G:e:_ G:q:X F:h:Y E:q:and E:q:_ D:h:Z",
                "C:q:Now C:q:I G:q:know G:q:my A:q:A A:q:B G:h:Cs",
                "F:q:Next F:q:time E:q:won't E:q:you D:q:sing D:q:with C:h:me"
            ),
            aliases = listOf("abc song", "abc", "alphabet", "abcd"),
        ),

        song(
            id = "ode_to_joy",
            title = "Ode to Joy",
            emoji = "🎻",
            category = CLASSIC,
            bpm = 92,
            measures = arrayOf(
                "E:q:E E:q:E F:q:F G:q:G G:q:G F:q:F E:q:E D:q:D",
                "C:q:C C:q:C D:q:D E:q:E E:dq:E D:e:D D:h:D",
                "E:q:E E:q:E F:q:F G:q:G G:q:G F:q:F E:q:E D:q:D",
                "C:q:C C:q:C D:q:D E:q:E D:dq:D C:e:C C:h:C"
            ),
            composer = "L. van Beethoven (1824)",
            aliases = listOf("beethoven", "ode joy", "symphony 9", "freude"),
        ),

        song(
            id = "jingle_bells",
            title = "Jingle Bells",
            emoji = "🔔",
            category = HOLIDAY,
            bpm = 112,
            measures = arrayOf(
                "E:q:Jin- E:q:gle E:h:bells E:q:jin- E:q:gle E:h:bells",
                "E:q:jin- G:q:gle C:dq:all D:e:the E:w:way",
                "F:q:Oh F:q:what F:dq:fun F:e:it F:q:is E:q:to E:q:ride E:e:in E:e:a",
                "E:q:one D:q:horse D:q:o- E:q:pen D:h:sleigh G:h:hey",
                "E:q:Jin- E:q:gle E:h:bells E:q:jin- E:q:gle E:h:bells",
                "E:q:jin- G:q:gle C:dq:all D:e:the E:w:way",
                "F:q:Oh F:q:what F:dq:fun F:e:it F:q:is E:q:to E:q:ride E:e:in E:e:a",
                "G:q:one G:q:horse F:q:o- D:q:pen C:w:sleigh"
            ),
            composer = "J. Pierpont (1857)",
            aliases = listOf("jingle bell", "jingle all the way"),
        ),

        song(
            id = "row_boat",
            title = "Row Row Row Your Boat",
            emoji = "🛶",
            category = NURSERY,
            bpm = 88,
            measures = arrayOf(
                "C:dq:Row C:dq:row C:q:row D:e:your E:dh:boat",
                "E:q:gent- D:e:ly E:q:down F:e:the G:dh:stream",
                "C5:e:Mer- C5:e:ri- C5:e:ly G:e:mer- G:e:ri- G:e:ly E:e:mer- E:e:ri- E:e:ly C:e:mer- C:e:ri- C:e:ly",
                "G:q:life F:e:is E:q:but D:e:a C:dh:dream"
            ),
            aliases = listOf("row your boat", "row row"),
        ),

        song(
            id = "london_bridge",
            title = "London Bridge",
            emoji = "🌉",
            category = NURSERY,
            bpm = 100,
            measures = arrayOf(
                "G:dq:Lon- A:e:don G:q:Bridge F:q:is E:q:fall- F:q:ing G:h:down",
                "D:q:fall- E:q:ing F:h:down E:q:fall- F:q:ing G:h:down",
                "G:dq:Lon- A:e:don G:q:Bridge F:q:is E:q:fall- F:q:ing G:h:down",
                "D:h:my G:h:fair E:q:la- C:dh:dy"
            ),
            aliases = listOf("london bridge is falling down"),
        ),

        song(
            id = "old_macdonald",
            title = "Old MacDonald Had a Farm",
            emoji = "🐮",
            category = NURSERY,
            bpm = 104,
            measures = arrayOf(
                "C:q:Old C:q:Mac- C:q:Don- G3:q:ald A3:q:had A3:q:a G3:h:farm",
                "E:q:E E:q:I D:q:E D:q:I C:h:O",
                "G3:q:And C:q:on C:q:his C:q:farm G3:q:he A3:q:had A3:q:a G3:h:cow",
                "E:q:E E:q:I D:q:E D:q:I C:h:O"
            ),
            aliases = listOf("old mcdonald", "macdonald", "e i e i o"),
        ),

        song(
            id = "are_you_sleeping",
            title = "Are You Sleeping (Frère Jacques)",
            emoji = "😴",
            category = FOLK,
            bpm = 100,
            measures = arrayOf(
                "C:q:Are D:q:you E:q:sleep- C:q:ing C:q:are D:q:you E:q:sleep- C:q:ing",
                "E:q:Bro- F:q:ther G:h:John E:q:Bro- F:q:ther G:h:John",
                "G:e:Morn- A:e:ing G:e:bells F:e:are E:q:ring- C:q:ing G:e:morn- A:e:ing G:e:bells F:e:are E:q:ring- C:q:ing",
                "C:q:Ding G3:q:dang C:h:dong C:q:ding G3:q:dang C:h:dong"
            ),
            aliases = listOf("frere jacques", "brother john", "are you sleeping brother john"),
        ),

        song(
            id = "itsy_bitsy",
            title = "Itsy Bitsy Spider",
            emoji = "🕷️",
            category = NURSERY,
            bpm = 104,
            measures = arrayOf(
                "G3:e:The C:q:it- C:e:sy C:q:bit- D:e:sy E:dq:spi- E:q:der E:e:climbed D:q:up C:e:the D:q:wa- E:e:ter C:dq:spout",
                "E:dq:Down E:q:came F:e:the G:dh:rain G:q:and F:e:washed E:q:the F:e:spi- G:q:der E:dq:out",
                "C:dq:Out C:q:came D:e:the E:dh:sun E:q:and D:e:dried C:q:up D:e:all E:q:the C:dq:rain"
            ),
            aliases = listOf("eensy weensy spider", "itsy bitsy", "incy wincy spider"),
        ),

        song(
            id = "yankee_doodle",
            title = "Yankee Doodle",
            emoji = "🎩",
            category = FOLK,
            bpm = 112,
            measures = arrayOf(
                "C:q:Yan- C:q:kee D:q:Doo- E:q:dle C:q:went E:q:to D:q:town G3:q:a",
                "C:q:rid- C:q:ing D:q:on E:q:a C:h:po- B3:h:ny",
                "C:q:Stuck C:q:a D:q:fea- E:q:ther F:q:in E:q:his D:q:cap C:q:and",
                "B3:q:called G3:q:it A3:q:mac- B3:q:a- C:h:ro- C:h:ni"
            ),
        ),

        song(
            id = "happy_birthday",
            title = "Happy Birthday",
            emoji = "🎂",
            category = NURSERY,
            bpm = 88,
            measures = arrayOf(
                "G3:e:Hap- G3:e:py A3:q:birth- G3:q:day C:q:to B3:h:you",
                "G3:e:Hap- G3:e:py A3:q:birth- G3:q:day D:q:to C:h:you",
                "G3:e:Hap- G3:e:py G:q:birth- E:q:day C:q:dear B3:q:friend- A3:h:y",
                "F:e:Hap- F:e:py E:q:birth- C:q:day D:q:to C:h:you"
            ),
            composer = "Hill sisters (1893), public domain",
            aliases = listOf("happy bday", "birthday", "happy birthday to you"),
        ),

        song(
            id = "au_clair",
            title = "Au Clair de la Lune",
            emoji = "🌙",
            category = FOLK,
            bpm = 96,
            measures = arrayOf(
                "C:q:Au C:q:clair C:q:de D:q:la E:h:lu- D:h:ne",
                "C:q:mon E:q:a- D:q:mi D:q:Pier- C:w:rot",
                "C:q:Prê- C:q:te C:q:moi D:q:ta E:h:plu- D:h:me",
                "C:q:pour E:q:é- D:q:crire D:q:un C:w:mot"
            ),
            aliases = listOf("au clair de la lune", "clair de lune song", "moonlight"),
        ),

        song(
            id = "lightly_row",
            title = "Lightly Row",
            emoji = "⛵",
            category = FOLK,
            bpm = 104,
            measures = arrayOf(
                "G:q:Light- E:q:ly E:h:row F:q:light- D:q:ly D:h:row",
                "C:q:o'er D:q:the E:q:glass- F:q:y G:q:waves G:q:we G:h:go",
                "G:q:Smooth- E:q:ly E:h:glide F:q:smooth- D:q:ly D:h:glide",
                "C:q:on E:q:the G:q:si- G:q:lent C:w:tide",
                "D:q:Let D:q:the D:q:winds D:q:and D:q:wa- E:q:ters F:h:be",
                "E:q:min- E:q:gled E:q:with E:q:our E:q:mel- F:q:o- G:h:dy",
                "G:q:Sing E:q:and E:h:float F:q:sing D:q:and D:h:float",
                "C:q:in E:q:our G:q:lit- G:q:tle C:w:boat"
            ),
            aliases = listOf("hanschen klein"),
        ),

        song(
            id = "deck_the_halls",
            title = "Deck the Halls",
            emoji = "🎄",
            category = HOLIDAY,
            bpm = 108,
            measures = arrayOf(
                "G:dq:Deck F:e:the E:q:halls D:q:with C:q:boughs D:q:of E:q:hol- C:q:ly",
                "D:e:Fa E:e:la F:e:la D:e:la E:dq:la D:e:la C:q:la B3:q:la C:h:la",
                "G:dq:'Tis F:e:the E:q:sea- D:q:son C:q:to D:q:be E:q:jol- C:q:ly",
                "D:e:Fa E:e:la F:e:la D:e:la E:dq:la D:e:la C:q:la B3:q:la C:h:la"
            ),
            aliases = listOf("fa la la", "deck the hall"),
        ),

        song(
            id = "we_wish",
            title = "We Wish You a Merry Christmas",
            emoji = "🎅",
            category = HOLIDAY,
            bpm = 112,
            measures = arrayOf(
                "G3:q:We C:q:wish C:e:you D:e:a C:e:mer- B3:e:ry A3:q:Christ- A3:q:mas",
                "A3:q:we D:q:wish D:e:you E:e:a D:e:mer- C:e:ry B3:q:Christ- G3:q:mas",
                "G3:q:we E:q:wish E:e:you F:e:a E:e:mer- D:e:ry C:q:Christ- A3:q:mas",
                "G3:e:and G3:e:a A3:q:hap- D:q:py B3:q:new C:h:year"
            ),
            aliases = listOf("merry christmas", "we wish you a merry christmas"),
        ),

        song(
            id = "saints",
            title = "When the Saints Go Marching In",
            emoji = "🎺",
            category = FOLK,
            bpm = 120,
            measures = arrayOf(
                "C:q:Oh E:q:when F:q:the G:w:saints",
                "C:q:go E:q:march- F:q:ing G:w:in",
                "C:q:Oh E:q:when F:q:the G:h:saints E:h:go C:h:march- E:h:ing D:w:in",
                "C:q:Oh E:q:when F:q:the G:h:saints E:h:go C:h:march- D:h:ing C:w:in"
            ),
            aliases = listOf("when the saints", "saints go marching in", "oh when the saints"),
        ),

        song(
            id = "this_old_man",
            title = "This Old Man",
            emoji = "👴",
            category = NURSERY,
            bpm = 108,
            measures = arrayOf(
                "G:q:This E:q:old G:h:man G:q:he E:q:played G:h:one",
                "A:q:he G:q:played F:q:knick E:q:knack D:q:on E:q:my F:h:thumb",
                "E:e:with F:e:a G:q:knick C:q:knack C:e:pad- C:e:dy C:q:whack C:e:give D:e:the E:e:dog F:e:a G:q:bone",
                "G:q:This D:q:old D:q:man F:q:came E:q:roll- D:q:ing C:h:home"
            ),
            aliases = listOf("knick knack paddy whack", "knick knack"),
        ),

        song(
            id = "rain_rain",
            title = "Rain Rain Go Away",
            emoji = "🌧️",
            category = NURSERY,
            bpm = 96,
            measures = arrayOf(
                "G:h:Rain E:h:rain G:q:go G:q:a- E:h:way",
                "G:q:come G:q:a- E:q:gain E:q:an- A:q:oth- G:q:er E:h:day",
                "G:q:Lit- G:q:tle E:q:chil- E:q:dren A:q:want G:q:to E:h:play"
            ),
            aliases = listOf("rain rain", "rain go away"),
        ),

        song(
            id = "ring_rosie",
            title = "Ring Around the Rosie",
            emoji = "🌹",
            category = NURSERY,
            bpm = 104,
            measures = arrayOf(
                "G:q:Ring G:e:a- E:e:round A:q:the G:q:ro- E:h:sie",
                "G:q:a G:e:pock- E:e:et A:q:full G:q:of E:h:posies",
                "G:h:Ash- E:h:es G:h:ash- E:h:es",
                "G:q:we G:q:all C:w:down"
            ),
            aliases = listOf("ring around the rosy", "ring a ring o roses", "ring a round"),
        ),

        song(
            id = "aunt_rhody",
            title = "Go Tell Aunt Rhody",
            emoji = "🪿",
            category = FOLK,
            bpm = 100,
            measures = arrayOf(
                "E:h:Go E:q:tell D:q:Aunt C:h:Rho- C:h:dy",
                "D:h:Go D:q:tell F:q:Aunt E:h:Rho- E:h:dy",
                "G:h:Go G:q:tell F:q:Aunt E:h:Rho- E:h:dy",
                "D:q:the C:q:old D:q:gray E:q:goose D:q:is C:h:dead"
            ),
            aliases = listOf("aunt rhody", "aunt rhodie", "go tell aunt rhodie"),
        ),

        song(
            id = "wenceslas",
            title = "Good King Wenceslas",
            emoji = "👑",
            category = HOLIDAY,
            bpm = 104,
            measures = arrayOf(
                "C:q:Good C:q:King C:q:Wen- D:q:ces- C:q:las C:q:looked G3:h:out",
                "A3:q:on G3:q:the A3:q:feast B3:q:of C:h:Ste- C:h:phen",
                "C:q:When C:q:the C:q:snow D:q:lay C:q:round C:q:a- G3:h:bout",
                "A3:q:deep G3:q:and A3:q:crisp B3:q:and C:h:e- C:h:ven"
            ),
            aliases = listOf("king wenceslas", "good king"),
        ),

        song(
            id = "camptown",
            title = "Camptown Races",
            emoji = "🏇",
            category = FOLK,
            bpm = 120,
            measures = arrayOf(
                "G:e:Camp- G:e:town E:q:la- G:q:dies A:q:sing G:q:this E:h:song",
                "E:q:doo- D:h:dah E:q:doo- D:h:dah",
                "G:e:Camp- G:e:town E:q:race- G:q:track A:q:five G:q:miles E:h:long",
                "D:q:oh E:q:doo- D:q:dah C:h:day"
            ),
            composer = "S. Foster (1850)",
            aliases = listOf("doo dah", "camptown"),
        ),

        song(
            id = "clementine",
            title = "Oh My Darling Clementine",
            emoji = "⛏️",
            category = FOLK,
            bpm = 104,
            measures = arrayOf(
                "C:q:Oh C:q:my C:q:dar- G3:q:ling E:q:oh E:q:my E:q:dar- C:q:ling",
                "C:q:oh E:q:my G:q:dar- G:q:ling F:q:Clem- E:q:en- D:h:tine",
                "D:q:You E:q:are F:q:lost F:q:and E:q:gone D:q:for- E:q:ev- C:q:er",
                "C:q:dread- E:q:ful D:q:sor- G3:q:ry B3:q:Clem- D:q:en- C:h:tine"
            ),
            aliases = listOf("clementine", "my darling clementine"),
        ),
    )

    /**
     * Scans songs from the start and returns the first song whose id equals the argument exactly,
     * including letter case, or null if none does. Titles and aliases are not searched.
     * byId("twinkle") returns Twinkle Twinkle Little Star, but byId("Twinkle") and byId("twinkle
     * twinkle") both return null. No song has an empty id, so an empty argument also gives null.
     * Each call checks up to all 27 entries.
     */
    fun byId(id: String): Song? = songs.firstOrNull { it.id == id }

    /**
     * Maps every song to its category, then distinct keeps the first occurrence of each value in
     * list order. Tracing the list gives Nursery Rhymes from hot_cross_buns, Folk Songs from
     * merrily, Classics from ode_to_joy, then Holiday from jingle_bells. A category constant that
     * no song uses would not appear at all. Each call builds and returns a new list.
     */
    fun getCategories(): List<String> = songs.map { it.category }.distinct()

    /**
     * One phrase per measures line, parsed and given fingers (lessons built from songs tell the
     * child to follow the finger numbers). A composer becomes the song's origin; without one the
     * song keeps Song's default.
     */
    private fun song(
        id: String, title: String, emoji: String, category: String, bpm: Int,
        measures: Array<String>, aliases: List<String> = emptyList(), composer: String? = null,
    ): Song {
        // The order of calls matters: Notes.phrase parses one measures string, and
        // Notes.assignFingers then works on that result. assignFingers therefore sees one line at
        // a time and never its neighbours. Arguments go to Song by position, so aliases lands in
        // Song's seventh parameter, and a change to Song's parameter order would shift it. origin
        // is not passed here. The whole list is built during object initialization, so an
        // exception thrown while parsing any line surfaces on first access to SongLibrary rather
        // than when that song is used.
        val s = Song(id, title, emoji, category, bpm, measures.map { Notes.assignFingers(Notes.phrase(it)) }, aliases)
        // copy returns a new Song with only origin replaced and every other field the same. Four
        // songs pass a composer: ode_to_joy, jingle_bells, happy_birthday and camptown. All the
        // others return s as built.
        return if (composer != null) s.copy(origin = composer) else s
    }
}
