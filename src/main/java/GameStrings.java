// the game's texts, by the indexes that the code reads
public final class GameStrings {

    /**
     * Slots with no text stay null. The highest index set is 198.
     */
    public String[] strings = new String[200];

    public GameStrings() {
        strings[1] = "Attack";
        strings[2] = "Occupy";
        strings[3] = "Raise";
        strings[4] = "Wait";
        strings[5] = "End turn";
        strings[6] = "Minimap";
        strings[7] = "Help";
        strings[8] = "Main menu";
        strings[9] = "Sound on";
        strings[10] = "Sound off";
        strings[11] = "Keys 1";
        strings[12] = "Keys 2";
        strings[13] = "Not enough gold";
        // The %U and %K tokens stay in the text as written; nothing in this class replaces them.
        strings[14] = "%U army's turn";
        strings[15] = "Victory! Every enemy unit is beaten.";
        strings[16] = "Defeat... your army is lost.";
        strings[17] = "%U %U %U %U";
        strings[18] = "arrows";
        strings[20] = "%U / fire";
        strings[21] = "Paused - press * to go on";
        strings[24] = "Exit";
        strings[25] = "Settings";
        strings[27] = "New game";
        strings[28] = "The red king marches on our land. Beat every red unit! Houses and castles give gold each turn; buy units at your castle.";
        strings[29] = "Move the cursor with %KM. Select a unit, a tile or a castle with %K5. Unit info: %K0. Right soft key: the game menu or back.";
        strings[30] = "Blue";
        strings[31] = "Red";
        strings[32] = "Green";
        strings[33] = "Yellow";
        strings[58] = "Loading...";
        strings[93] = "King Galamar";
        strings[94] = "King Valadorn";
        strings[95] = "King Demon";
        strings[96] = "King Saeth";
        strings[97] = "Exp";
        String[] names = {"Soldier", "Archer", "Lizard", "Wizard", "Wisp", "Spider", "Golem", "Catapult", "Wyvern",
                          "King", "Skeleton", "Grave"};
        // Rank 0 has no prefix, so it gives the bare name.
        String[] ranks = {"", "Veteran ", "Elite ", "Master "};
        for (int type = 0; type < names.length; type++) {
            for (int rank = 0; rank < 4; rank++) {
                // Each type takes four consecutive slots from 139, one per rank, and each prefix
                // keeps its trailing space. Type 3 at rank 2 lands at 139 + 12 + 2 = 153, Elite
                // Wizard. The last, Master Grave, is at 139 + 44 + 3 = 186, so the block stays
                // below the button texts at 190.
                strings[139 + type * 4 + rank] = ranks[rank] + names[type];
            }
        }
        strings[190] = "OK";
        strings[191] = "Back";
        strings[192] = "Menu";
        strings[193] = "Play with sound?";
        strings[194] = "Yes";
        strings[195] = "No";
        // The three story lines sit at consecutive indexes because IntroScreen reads them as 196
        // plus its page number.
        strings[196] = "Long ago, four kingdoms shared the land.";
        strings[197] = "Now the red king marches on the blue.";
        strings[198] = "Gather your army and defend the realm!";
    }
}
