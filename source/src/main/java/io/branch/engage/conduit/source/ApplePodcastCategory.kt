/*
 * Lists the Apple Podcasts categories as a two-level tree in which each entry holds its parent,
 * and top-level entries hold null. valueOfSafe maps a display name onto an entry name and returns
 * null when nothing matches. Lookups depend on the exact constant names, so renaming an entry
 * changes which inputs resolve.
 */
package io.branch.engage.conduit.source

/**
 * Collection of the categories defined by Apple Podcasts for podcast directory categorization.
 * Each subcategory refers to its top-level category through [parent].
 */
enum class ApplePodcastCategory(
        val parent: ApplePodcastCategory?
)
{
    /**
     * Every parent entry is declared above its children. Keep new subcategories below their
     * parent, as the constructor argument refers to an already listed constant.
     */
    ARTS(null),
    BOOKS(ARTS),
    DESIGN(ARTS),
    FASHION_AND_BEAUTY(ARTS),
    FOOD(ARTS),
    PERFORMING_ARTS(ARTS),
    VISUAL_ARTS(ARTS),
    BUSINESS(null),
    CAREERS(BUSINESS),
    ENTREPRENEURSHIP(BUSINESS),
    INVESTING(BUSINESS),
    MANAGEMENT(BUSINESS),
    MARKETING(BUSINESS),
    NON_PROFIT(BUSINESS),
    /**
     * COMEDY's children are listed here, but COMEDY_FICTION sits under FICTION further down. Walk
     * [parent] and do not rely on name prefixes.
     */
    COMEDY(null),
    COMEDY_INTERVIEWS(COMEDY),
    IMPROV(COMEDY),
    STAND_UP(COMEDY),
    EDUCATION(null),
    COURSES(EDUCATION),
    HOW_TO(EDUCATION),
    LANGUAGE_LEARNING(EDUCATION),
    SELF_IMPROVEMENT(EDUCATION),
    FICTION(null),
    COMEDY_FICTION(FICTION),
    DRAMA(FICTION),
    SCIENCE_FICTION(FICTION),
    /**
     * GOVERNMENT, HISTORY, TECHNOLOGY and TRUE_CRIME have no subcategories, so nothing names them
     * as a parent.
     */
    GOVERNMENT(null),
    HISTORY(null),
    HEALTH_AND_FITNESS(null),
    ALTERNATIVE_HEALTH(HEALTH_AND_FITNESS),
    FITNESS(HEALTH_AND_FITNESS),
    MEDICINE(HEALTH_AND_FITNESS),
    MENTAL_HEALTH(HEALTH_AND_FITNESS),
    NUTRITION(HEALTH_AND_FITNESS),
    SEXUALITY(HEALTH_AND_FITNESS),
    KIDS_AND_FAMILY(null),
    EDUCATION_FOR_KIDS(KIDS_AND_FAMILY),
    PARENTING(KIDS_AND_FAMILY),
    PETS_AND_ANIMALS(KIDS_AND_FAMILY),
    STORIES_FOR_KIDS(KIDS_AND_FAMILY),
    LEISURE(null),
    ANIMATION_AND_MANGA(LEISURE),
    AUTOMOTIVE(LEISURE),
    AVIATION(LEISURE),
    CRAFTS(LEISURE),
    GAMES(LEISURE),
    HOBBIES(LEISURE),
    HOME_AND_GARDEN(LEISURE),
    VIDEO_GAMES(LEISURE),
    MUSIC(null),
    MUSIC_COMMENTARY(MUSIC),
    MUSIC_HISTORY(MUSIC),
    MUSIC_INTERVIEWS(MUSIC),
    NEWS(null),
    /**
     * BUSINESS_NEWS has NEWS as its parent, not BUSINESS, and EDUCATION_FOR_KIDS likewise belongs
     * to KIDS_AND_FAMILY.
     */
    BUSINESS_NEWS(NEWS),
    DAILY_NEWS(NEWS),
    ENTERTAINMENT_NEWS(NEWS),
    NEWS_COMMENTARY(NEWS),
    POLITICS(NEWS),
    SPORTS_NEWS(NEWS),
    TECH_NEWS(NEWS),
    RELIGION_AND_SPIRITUALITY(null),
    BUDDHISM(RELIGION_AND_SPIRITUALITY),
    CHRISTIANITY(RELIGION_AND_SPIRITUALITY),
    HINDUISM(RELIGION_AND_SPIRITUALITY),
    ISLAM(RELIGION_AND_SPIRITUALITY),
    JUDAISM(RELIGION_AND_SPIRITUALITY),
    RELIGION(RELIGION_AND_SPIRITUALITY),
    SPIRITUALITY(RELIGION_AND_SPIRITUALITY),
    SCIENCE(null),
    ASTRONOMY(SCIENCE),
    CHEMISTRY(SCIENCE),
    EARTH_SCIENCES(SCIENCE),
    LIFE_SCIENCES(SCIENCE),
    MATHEMATICS(SCIENCE),
    NATURAL_SCIENCES(SCIENCE),
    NATURE(SCIENCE),
    PHYSICS(SCIENCE),
    SOCIAL_SCIENCES(SCIENCE),
    SOCIETY_AND_CULTURE(null),
    DOCUMENTARY(SOCIETY_AND_CULTURE),
    PERSONAL_JOURNALS(SOCIETY_AND_CULTURE),
    PHILOSOPHY(SOCIETY_AND_CULTURE),
    PLACES_AND_TRAVEL(SOCIETY_AND_CULTURE),
    RELATIONSHIPS(SOCIETY_AND_CULTURE),
    SPORTS(null),
    BASEBALL(SPORTS),
    BASKETBALL(SPORTS),
    CRICKET(SPORTS),
    FANTASY_SPORTS(SPORTS),
    FOOTBALL(SPORTS),
    GOLF(SPORTS),
    HOCKEY(SPORTS),
    RUGBY(SPORTS),
    RUNNING(SPORTS),
    SOCCER(SPORTS),
    SWIMMING(SPORTS),
    TENNIS(SPORTS),
    VOLLEYBALL(SPORTS),
    WILDERNESS(SPORTS),
    WRESTLING(SPORTS),
    TECHNOLOGY(null),
    TRUE_CRIME(null),
    TV_AND_FILM(null),
    AFTER_SHOWS(TV_AND_FILM),
    FILM_HISTORY(TV_AND_FILM),
    FILM_INTERVIEWS(TV_AND_FILM),
    FILM_REVIEWS(TV_AND_FILM),
    TV_REVIEWS(TV_AND_FILM);

    companion object {

        /**
         * Turns a display name into an entry name, e.g. "Health & Fitness" gives
         * HEALTH_AND_FITNESS, "TV &amp; Film" gives TV_AND_FILM and "Stand-Up" gives STAND_UP.
         * "&amp;" is replaced before "&", otherwise it would become "andamp;". Repeated inner
         * spaces yield double underscores and no match.
         */
        fun valueOfSafe(input: String): ApplePodcastCategory? {
            return try {
                // Uppercasing runs last, so the lowercase "and" from the replacements also becomes
                // "AND". For example, " Kids & Family " trims to "Kids and Family", becomes
                // "Kids_and_Family" and then KIDS_AND_FAMILY.
                valueOf(
                    input
                        .trim()
                        .replace("&amp;", "and")
                        .replace("&", "and")
                        .replace(" ", "_")
                        .replace("-", "_")
                        .uppercase()
                )
            } catch (ex: IllegalArgumentException) {
                // valueOf throws IllegalArgumentException for any name with no exact match,
                // including an empty string, and that case becomes null here.
                null
            }
        }
    }
}
