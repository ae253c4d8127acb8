/*
 * Lists every advancement the village can earn. Each constant's path becomes an Identifier in the
 * "vaw" namespace, so SUPPLY_CHAIN is `vaw:start/supply_chain`. The constants are grouped under
 * path folders: start, enchanting, farming, military, logistics and healing.
 */
package dev.garnorio.vaw.advancement

import net.minecraft.resources.Identifier

/** The village's advancements, each identified as `vaw:<path>`. */
enum class VillageAdvancement(path: String) {
    /**
     * The path has no folder, so its id is `vaw:root`.
     */
    ROOT("root"),

    // start
    READ_THE_SIGNS("start/read_the_signs"),
    PROBLEM_SOLVED("start/problem_solved"),
    SUPPLY_CHAIN("start/supply_chain"),
    OUT_OF_THE_WAY("start/out_of_the_way"),

    // enchanting
    PAPER_TRAIL("enchanting/paper_trail"),
    ROTTEN_LUCK("enchanting/rotten_luck"),
    WELL_READ("enchanting/well_read"),
    SPARE_PARTS("enchanting/spare_parts"),
    ENCHANTED_WORKSHOP("enchanting/enchanted_workshop"),

    // farming
    FIELD_HAND("farming/field_hand"),
    GONE_FISHING("farming/gone_fishing"),
    HERD_INSTINCT("farming/herd_instinct"),
    SHEAR_PLEASURE("farming/shear_pleasure"),

    // military
    IRON_AGE("military/iron_age"),
    SHARPENED("military/sharpened"),
    FLETCHED("military/fletched"),
    UNIFORM("military/uniform"),
    SHIELD_WALL("military/shield_wall"),
    ON_DISPLAY("military/on_display"),
    FULLY_STOCKED("military/fully_stocked"),
    STANDING_ARMY("military/standing_army"),

    // logistics
    HEAVY_LIFTING("logistics/heavy_lifting"),
    TRADE_ROUTE("logistics/trade_route"),

    // healing
    BREWING_UP("healing/brewing_up"),
    GILDED("healing/gilded"),
    HEALTHY_VILLAGE("healing/healthy_village"),

    /**
     * Like ROOT, this path sits at the top level, so its id is `vaw:all_hands`.
     */
    ALL_HANDS("all_hands"),;

    /** Namespaced + path: resource IDs identify as `namespace:path`. */
    val id: Identifier = Identifier.fromNamespaceAndPath("vaw", path)
}
