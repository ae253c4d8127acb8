package dev.garnorio.vaw.data

// How the farmer works a crop.
enum class CropMode {
    // Break the grown block, then plant the seed again.
    BREAK_AND_REPLANT,

    // The block is the product: break it, no replant.
    BREAK_PRODUCE,

    // Pick the product while the block stays in place.
    PICK_IN_PLACE,

    // The base block of a multi-block crop.
    BASE
}
