/*
 * Builds random display names for mimics from fixed word lists, using only the caller's
 * RandomSource and no state of its own. generate first picks one of two styles. normalName takes a
 * person name and may add an underscore and a capital letter, or a number. gamertag joins a prefix
 * and a core word, and may add a suffix and an xX_ … _Xx wrapper. It then cuts the result to 16
 * characters.
 */
package com.lannoto.insanitywithothers.common.entity;

import net.minecraft.util.RandomSource;

/** Generates varied account names for mimics. */
public final class MimicNameGenerator {

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private MimicNameGenerator() {}

    /**
     * Pool for the plain-name style; each entry is used exactly as written, including ones that
     * already end in a digit such as "Hugo2", so a later number can follow it.
     */
    private static final String[] NORMAL_NAMES = {
            "Alex", "Steve", "Mike", "Luna", "Sofia", "Max", "Ruby", "Leo", "Nora", "Finn",
            "Mia", "Jack", "Ivy", "Sam", "Cleo", "Theo", "Zoe", "Eli", "Kai", "Maya",
            "Owen", "Lily", "Noah", "Aria", "Hugo", "Vera", "Milo", "Cora", "Axel", "Iris",
            "Rex", "Nova", "Diego", "Elena", "Marco", "Julia", "Bruno", "Clara", "Hugo2", "Elsa",
            "Dario", "Nina", "Tomas", "Alma", "Victor", "Paula", "Dani", "Carla", "Raul", "Sara",
            "Adrian", "Vega", "Bruno2", "Lucia", "Pablo", "Marta", "Nico", "Ines", "Diego2", "Alba",
            "Mario", "Noa", "Sergio", "Lola", "Gael", "Vico", "Ona", "Bea", "Toni", "Xela",
            "Uxue", "Neo", "Aitor", "Berta", "Cielo", "Dani2", "Erik", "Fina", "Gabo", "Hana",
            "Ike", "Jana", "Koa", "Lena", "Moi", "Neus", "Oto", "Pia", "Quim", "Rita",
            "Sole", "Tino", "Uma", "Vito", "Wren", "Yago", "Ada", "Aaron", "Abel", "Adele",
            "Agnes", "Ahmed", "Aiden", "Ainara", "Alba2", "Aldo", "Alia", "Alonso", "Amara", "Amir",
            "Anders", "Andrea", "Aneta", "Anouk", "Ansel", "Anton", "Arlo", "Armin", "Arne", "Arturo",
            "Asha", "Asier", "Astrid", "Aurel", "Ayla", "Bahar", "Baris", "Basil", "Beau", "Bela",
            "Benno", "Bertil", "Bianca", "Bodhi", "Bora", "Boris", "Brigid", "Bruna", "Caio", "Callum",
            "Camila", "Carmen", "Casimir", "Cecil", "Cedric", "Celia", "Cesar", "Chiara", "Cillian", "Ciro",
            "Claude", "Colm", "Conrad", "Corin", "Dalia", "Damian", "Danae", "Darius", "Delia", "Dima",
            "Dorian", "Dov", "Duna", "Eamon", "Edda", "Edgar", "Egon", "Eider", "Eira", "Eitan",
            "Elias", "Elio", "Elke", "Ella", "Ember", "Emeric", "Emil", "Enzo", "Esme", "Esteban",
            "Etienne", "Eva", "Ewan", "Ezra", "Fabio", "Faris", "Fay", "Felix", "Fenna", "Ferran",
            "Fidel", "Flora", "Florin", "Franka", "Frida", "Gaia", "Galen", "Garen", "Genta", "Gerda",
            "Gil", "Gita", "Goran", "Greta", "Guido", "Gunnar", "Halle", "Hamid", "Hanne", "Hark",
            "Hedda", "Helio", "Henrik", "Hilde", "Hiro", "Idris", "Ilan", "Ilse", "Imre", "Indra",
            "Ingo", "Inka", "Iona", "Ira", "Isak", "Isla", "Ivar", "Ivo", "Jae", "Jarl",
            "Jasmin", "Jero", "Joana", "Jonas", "Jorge", "Josip", "Jovan", "Juno", "Kaan", "Kaja",
            "Kalle", "Kamil", "Karim", "Karla", "Kasper", "Katya", "Keir", "Kenji", "Kesia", "Kian",
            "Kira", "Klaus", "Kofi", "Kuno", "Laila", "Lars", "Lasse", "Layla", "Leif", "Lenka",
            "Leona", "Levi", "Lian", "Liesl", "Linus", "Livia", "Lorca", "Loris", "Lotte", "Luka",
            "Lumi", "Lyra", "Maddox", "Magnus", "Maike", "Malik", "Manon", "Marek", "Maren", "Marius",
            "Marlow", "Marek2", "Mateo", "Mavis", "Meira", "Mika", "Milan", "Mirek", "Mirla", "Moira",
            "Morten", "Mosi", "Nadia", "Nael", "Nando", "Nayla", "Nedra", "Nell", "Nikita", "Nils",
            "Noor", "Nuria", "Odile", "Olaf", "Oleg", "Olive", "Omar", "Onur", "Orla", "Oskar",
            "Otis", "Ozan", "Palmer", "Petra", "Pilar", "Pietro", "Priya", "Quinn", "Radu", "Rafa",
            "Ragna", "Ramona", "Ravi", "Reina", "Remy", "Renzo", "Ricard", "Rina", "Roan", "Roos",
            "Rosa", "Rune", "Ruslan", "Sacha", "Sadie", "Saga", "Saif", "Salma", "Sanne", "Saul",
            "Selim", "Selma", "Senna", "Serge", "Shai", "Sian", "Sigrid", "Silas", "Sina", "Siv",
            "Solene", "Sonia", "Soren", "Stig", "Suri", "Svea", "Tadeo", "Talia", "Tamar", "Tarek",
            "Tessa", "Thora", "Tiago", "Tilda", "Tobias", "Toma", "Torin", "Tova", "Tycho", "Ugo",
            "Ulla", "Umut", "Unai", "Ursa", "Vania", "Vasco", "Vidal", "Viggo", "Vilde", "Vinka",
            "Wanda", "Wilma", "Xavi", "Xenia", "Yara", "Yannis", "Yohan", "Yuki", "Zaid", "Zara",
            "Zeno", "Zita", "Zola", "Zuri"
    };

    /**
     * The first part of a gamertag, picked independently of the core, so a pairing such as "Ghost"
     * with "Phantom" or "Hunter" with "Hunter" can occur.
     */
    private static final String[] GAMER_PREFIXES = {
            "Dark", "Shadow", "Pro", "Epic", "Toxic", "Silent", "Frost", "Blaze", "Ghost", "Iron",
            "Night", "Cyber", "Storm", "Venom", "Rapid", "Mystic", "Savage", "Crimson", "Alpha", "Omega",
            "Turbo", "Rogue", "Deadly", "Golden", "Chaos", "Neon", "Vortex", "Grim", "Steel", "Ninja2",
            "Hyper", "Rusty", "Ash", "Astro", "Atomic", "Bane", "Bitter", "Black", "Blood", "Bone",
            "Brutal", "Burning", "Cinder", "Cobalt", "Cold", "Copper", "Crazy", "Crypt", "Cursed", "Doom",
            "Dread", "Dusk", "Ebon", "Ember", "Feral", "Fatal", "Flame", "Frozen", "Fury", "Glacial",
            "Gloom", "Granite", "Grave", "Hollow", "Howl", "Hunter", "Infernal", "Jade", "Jagged", "Lethal",
            "Lone", "Lunar", "Mad", "Magma", "Midnight", "Molten", "Mono", "Nether", "Nitro", "Noble",
            "Nordic", "Obsidian", "Onyx", "Phantom", "Pixel", "Plasma", "Poison", "Prime", "Quantum", "Quick",
            "Quiet", "Raging", "Ravage", "Razor", "Rebel", "Reckless", "Red", "Rift", "Rogue2", "Ruin",
            "Sable", "Salt", "Savage2", "Scarlet", "Scorch", "Shatter", "Silver", "Sinister", "Sky", "Slate",
            "Solar", "Sonic", "Spectral", "Static", "Stone", "Sudden", "Sun", "Swift", "Thorn", "Thunder",
            "Titan2", "Toxic2", "Tundra", "Twilight", "Ultra", "Umbra", "Undead", "Velvet", "Violet", "Void",
            "Warp", "Wicked", "Wild", "Winter", "Wrath", "Zenith", "Zero"
    };

    /**
     * The second part of a gamertag, appended straight after the prefix with no separator, for
     * example "Dark" plus "Wolf" gives "DarkWolf".
     */
    private static final String[] GAMER_CORES = {
            "Wolf", "Gamer", "Sniper", "Slayer", "Ninja", "Dragon", "Reaper", "Hunter", "King", "Lord",
            "Beast", "Phantom", "Viper", "Raven", "Fury", "Falcon", "Tiger", "Cobra", "Panther", "Blade",
            "Skull", "Titan", "Warlord", "Striker", "Assassin", "Rider", "Hawk", "Legend", "Knight", "Samurai",
            "Wraith", "Angel", "Archer", "Ash2", "Bandit", "Banshee", "Bear", "Berserker", "Bishop", "Blaze2",
            "Boar", "Bolt", "Brawler", "Breaker", "Bringer", "Butcher", "Champion", "Claw", "Colossus", "Crusher",
            "Cutter", "Dagger", "Demon", "Destroyer", "Devil", "Diver", "Drake", "Driver", "Duke", "Eagle",
            "Edge", "Emperor", "Executioner", "Fang", "Fiend", "Flame2", "Fox", "Ghoul", "Gladiator", "Golem",
            "Griffin", "Guardian", "Hammer", "Harbinger", "Hound", "Howler", "Hydra", "Imp", "Jackal", "Jaguar",
            "Javelin", "Judge", "Kraken", "Lance", "Lancer", "Leviathan", "Lion", "Lynx", "Machine", "Mage",
            "Marauder", "Mauler", "Menace", "Monarch", "Mustang", "Nomad", "Oracle", "Outlaw", "Owl", "Paladin",
            "Pilgrim", "Prowler", "Puma", "Punisher", "Queen", "Raider", "Ranger", "Rat", "Ravager", "Reaver",
            "Rebel2", "Revenant", "Ripper", "Rook", "Scorpion", "Scout", "Sentinel", "Serpent", "Shade", "Shark",
            "Shepherd", "Slasher", "Smasher", "Sorcerer", "Specter", "Spider", "Stalker", "Stinger", "Storm2", "Talon",
            "Tempest", "Thief", "Thorn2", "Tyrant", "Vandal", "Vulture", "Warden", "Warrior", "Wasp", "Watcher",
            "Werewolf", "Widow", "Wizard", "Wolfhound", "Wyvern", "Yeti"
    };

    /**
     * Optional endings appended directly after the core; some carry their own underscore and some
     * do not, so "DarkWolf" gives either "DarkWolf_YT" or "DarkWolf99".
     */
    private static final String[] GAMER_SUFFIXES = {
            "_YT", "99", "_TTV", "X", "420", "_HD", "2k", "_Pro", "07", "_GG",
            "xD", "_LIVE", "1337", "_OP", "_666", "_FTW", "_UwU", "22", "_MC", "_EU",
            "_NA", "_XD", "_RIP", "_ONE", "_MVP", "_ACE", "_KING", "_ZzZ", "_69", "_777",
            "_100", "_360", "_247", "_01", "_13", "_88", "11", "33", "77", "404",
            "808", "9000", "_x", "_z", "_v2", "_alt"
    };

    /** Random name, mixing plausible people names with classic gaming tags. */
    public static String generate(RandomSource rng) {
        // A true result from the boolean call takes the person-name path and false takes the
        // gamertag path. Only gamertag output is length-capped here.
        return rng.m_188499_() ? normalName(rng) : gamertag(rng);
    }

    /**
     * Returns the base name alone or with one decoration, chosen by a single float roll.
     */
    private static String normalName(RandomSource rng) {
        String base = NORMAL_NAMES[rng.m_188503_(NORMAL_NAMES.length)];
        // The one roll is compared against two thresholds so the three outcomes never combine:
        // below 0.2 adds a letter, from 0.2 up to below 0.4 adds a number, and anything else
        // leaves the name bare.
        float roll = rng.m_188501_();
        if (roll < 0.2f) {
            // Adding the drawn value to 'A' gives a capital letter when the value is 0 to 25. For
            // example, base "Luna" with a draw of 3 returns "Luna_D".
            char initial = (char) ('A' + rng.m_188503_(26));
            return base + "_" + initial;
        } else if (roll < 0.4f) {
            // The number starts at 1, so a draw of 0 yields "Luna1" and a draw of 41 yields
            // "Luna42". It is appended with no separator.
            return base + (1 + rng.m_188503_(99));
        }
        return base;
    }

    private static String gamertag(RandomSource rng) {
        // Prefix and core are drawn before the wrap and suffix rolls, so the call order on rng
        // stays fixed for a given path.
        String prefix = GAMER_PREFIXES[rng.m_188503_(GAMER_PREFIXES.length)];
        String core = GAMER_CORES[rng.m_188503_(GAMER_CORES.length)];
        StringBuilder sb = new StringBuilder();
        // The wrap decision is stored once and reused when closing, so the trailing "_Xx" appears
        // only when the leading "xX_" did.
        boolean wrap = rng.m_188501_() < 0.3f;
        if (wrap) sb.append("xX_");
        sb.append(prefix).append(core);
        // Whether to add a suffix uses a separate float draw from the wrap roll. The suffix goes
        // inside the wrapper, before the closing "_Xx".
        if (rng.m_188501_() < 0.6f) sb.append(GAMER_SUFFIXES[rng.m_188503_(GAMER_SUFFIXES.length)]);
        if (wrap) sb.append("_Xx");
        String name = sb.toString();
        // Names longer than 16 characters are cut from the end, which drops the closing wrapper
        // first. "xX_" plus "Obsidian" plus "Executioner" is 22 characters and becomes
        // "xX_ObsidianExecu". "xX_DarkWolf99_Xx" is exactly 16 and is kept whole.
        if (name.length() > 16) name = name.substring(0, 16);
        return name;
    }
}
