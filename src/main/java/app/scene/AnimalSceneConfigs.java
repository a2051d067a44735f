/*
 * Holds a fixed table that maps script names to YoScriptCondition objects. The table is built
 * once, when the class loads, and is reached through the singleton's getConfigs. An entry either
 * uses the no-argument constructor or passes, in order, a list of season names, a second string
 * list, three integer ranges and three booleans. ANY fills range slots with the widest possible
 * bounds.
 */
package app.scene;

import kotlin.TuplesKt;

import kotlin.ranges.IntRange;

import java.util.Map;

import season.Seasons;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

public final class AnimalSceneConfigs {
    /**
     * The only instance, since the constructor is private.
     */
    public static final AnimalSceneConfigs INSTANCE = new AnimalSceneConfigs();

    /**
     * Inclusive from Integer.MIN_VALUE to Integer.MAX_VALUE, so it contains every int.
     */
    private static final IntRange ANY = new IntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

    /**
     * Season lists are given literally or as Seasons.all minus "winter", so entries such as
     * grandpa_digging and grandpa_fishing take whatever Seasons.all holds except winter. Only
     * three entries narrow a range: grandpa_snowman bounds its first range at -10 and up,
     * grandpa_sunbathe its first at 16 and up and its third to 10..18 inclusive, and
     * grandpa_swimming its second at 22 and up. grandpa_shaman alone has a non-empty second list,
     * "clear". The first boolean is false everywhere, and grandpa_sunbathe alone has all three
     * false.
     */
    private static final Map<String, YoScriptCondition> configs =
            MapsKt.mapOf(
                    TuplesKt.to("grandpa_apple_tree", new YoScriptCondition()),
                    TuplesKt.to("grandpa_artist", new YoScriptCondition(CollectionsKt.listOf("summer", "naked", "spring"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_bench", new YoScriptCondition()),
                    TuplesKt.to("grandpa_bench_chicken_feed", new YoScriptCondition()),
                    TuplesKt.to("grandpa_coffee", new YoScriptCondition()),
                    TuplesKt.to("grandpa_digging", new YoScriptCondition(CollectionsKt.minus(Seasons.all, "winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_dog_play", new YoScriptCondition()),
                    TuplesKt.to("grandpa_fishing", new YoScriptCondition(CollectionsKt.minus(Seasons.all, "winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_grab_chicken", new YoScriptCondition()),
                    TuplesKt.to("grandpa_ice_skating", new YoScriptCondition(CollectionsKt.listOf("winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_mow", new YoScriptCondition(CollectionsKt.listOf("summer", "autumn"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_mushrooms", new YoScriptCondition(CollectionsKt.listOf("summer", "autumn"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_pig_sledding", new YoScriptCondition(CollectionsKt.listOf("winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_pig_pursuit", new YoScriptCondition(Seasons.all, CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_roaming", new YoScriptCondition()),
                    TuplesKt.to(
                            "grandpa_shaman",
                            new YoScriptCondition(CollectionsKt.minus(Seasons.all, "winter"), CollectionsKt.listOf("clear"), ANY, ANY, ANY, false, false, true)),
                    TuplesKt.to("grandpa_single_action", new YoScriptCondition()),
                    TuplesKt.to("grandpa_ski", new YoScriptCondition(CollectionsKt.listOf("winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_snowman", new YoScriptCondition(CollectionsKt.listOf("winter"), CollectionsKt.emptyList(), new IntRange(-10, Integer.MAX_VALUE), ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_sunbathe", new YoScriptCondition(CollectionsKt.listOf("spring", "summer", "autumn"), CollectionsKt.emptyList(), new IntRange(16, Integer.MAX_VALUE), ANY, new IntRange(10, 18), false, false, false)),
                    TuplesKt.to("grandpa_swimming", new YoScriptCondition(CollectionsKt.minus(Seasons.all, "winter"), CollectionsKt.emptyList(), ANY, new IntRange(22, Integer.MAX_VALUE), ANY, false, true, true)),
                    TuplesKt.to("grandpa_walk_around_house", new YoScriptCondition()),
                    TuplesKt.to("grandpa_wander", new YoScriptCondition()),
                    TuplesKt.to("grandpa_horse", new YoScriptCondition(CollectionsKt.minus(Seasons.all, "winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, false, true)),
                    TuplesKt.to("grandpa_testbed", new YoScriptCondition()),
                    TuplesKt.to("grandpa_well", new YoScriptCondition()),
                    TuplesKt.to("grandpa_winter_fishing", new YoScriptCondition(CollectionsKt.listOf("winter"), CollectionsKt.emptyList(), ANY, ANY, ANY, false, true, true)),
                    TuplesKt.to("grandpa_woodcutter", new YoScriptCondition()),
                    TuplesKt.to("grandpa_workout", new YoScriptCondition(Seasons.all, CollectionsKt.emptyList(), ANY, ANY, ANY, false, false, true)),
                    TuplesKt.to("grandma_bench", new YoScriptCondition()),
                    TuplesKt.to("grandma_coffee", new YoScriptCondition()),
                    TuplesKt.to("grandma_milk_cow", new YoScriptCondition()),
                    TuplesKt.to("grandma_wander", new YoScriptCondition()),
                    TuplesKt.to("cat", new YoScriptCondition()),
                    TuplesKt.to("chicken", new YoScriptCondition()),
                    TuplesKt.to("cow", new YoScriptCondition()),
                    TuplesKt.to("dog", new YoScriptCondition()),
                    TuplesKt.to("horse", new YoScriptCondition()),
                    TuplesKt.to("tractor", new YoScriptCondition()));

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private AnimalSceneConfigs() {
    }

    /**
     * Hands out the shared map itself, so every caller sees the same object.
     */
    public final Map<String, YoScriptCondition> getConfigs() {
        return configs;
    }
}
