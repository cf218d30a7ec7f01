/*
 * Plays a fight against the test server, from a step that starts an encounter, through chosen
 * actions, back to the map. It then feeds hand-made action lines to CombatStart.update to check
 * when and how each one is played, reading the private actors, text and actorState fields by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

// Job 22: an encounter, the fight played from the server's action lines, back to the world.
public class CombatTest {

    /**
     * Reads a field declared on the object's own class, private or not.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void anEncounterIsFoughtAndTheWorldComesBack() throws Exception {
        MapScene world = Phone.enterWorld(2);
        // A rate of 1 and a last kill far in the past make the next step down lead to the kill
        // request.
        world.monsterRate = 1;
        MapScene.lastKill = -10000;
        Phone.press(Phone.DOWN);
        Phone.waitSent("kill");
        Phone.waitFor("the fight", () -> AppCanvas.scene instanceof CombatStart);
        CombatStart fight = (CombatStart) AppCanvas.scene;
        assertEquals(70, fight.monsterId);
        assertNotNull(fight.backdrop);

        Phone.waitTop("\u8bf7\u9009\u62e9");
        String[][] actors = (String[][]) field(fight, "actors");
        assertEquals("53", actors[0][0]);
        assertEquals("\u602a\u7269", actors[4][1]);
        Phone.press('1');
        Phone.waitSent("fight 1");
        // The round's action lines rewrite the monster's row, whose third column holds its HP
        // text.
        Phone.waitFor("the monster hurt", () -> "HP 10".equals(actors[4][2]));
        Phone.waitTop("\u8bf7\u9009\u62e9");
        Phone.press('1');
        Phone.waitFor("the world again", () -> AppCanvas.scene instanceof MapScene);
        Phone.waitTop("\u6218\u6597\u80dc\u5229");
        MapScene back = (MapScene) AppCanvas.scene;
        Phone.waitFor("the player", () -> back.mainMan != null);
        assertEquals(3, back.mainMan.tileX);
        assertEquals(4, back.mainMan.tileY);
    }

    @Test
    public void actionLinesPlayByTypeWhenTheirFrameComes() throws Exception {
        Phone.start();
        CombatStart fight = new CombatStart();
        Vector queue = new Vector();
        queue.addElement("<bact>0,0,1,HP 9,,Ann,53");
        queue.addElement("<bact>2,0,1,54,,,");
        queue.addElement("<bact>7,30,later");
        queue.addElement("other");
        // The line without <bact> is dropped and the type 7 line, delayed 30 frames, is the one
        // left queued, while update returns -1.
        assertEquals(-1, fight.update(queue));
        assertEquals(1, queue.size());
        String[][] actors = (String[][]) field(fight, "actors");
        // Type 0 filled row 1 with HP, name and id 53; the type 2 line then set the id to 54 and
        // kept the fields it left empty.
        assertEquals("54", actors[1][0]);
        assertEquals("Ann", actors[1][1]);
        assertEquals("HP 9", actors[1][2]);
        assertNull(field(fight, "text"));

        Phone.frames(31);
        assertEquals(0, fight.update(queue));
        assertEquals("later", field(fight, "text"));

        ActionRecord hit = new ActionRecord();
        hit.parse("<bact>3,4,2,5,fx,-7", 100);
        // The delay is the base plus the second field: 100 + 4 = 104.
        assertEquals(104, hit.delay);
        assertEquals(2, hit.intArg);
        assertEquals(5, hit.intArg2);
        assertEquals("fx", hit.stringArg1);
        assertEquals("-7", hit.stringArg2);
        fight.update(new Vector());
        queue.addElement("<bact>5,0,1");
        queue.addElement("<bact>4,0,4");
        queue.addElement("<bact>8,0,won");
        fight.update(queue);
        assertEquals(1, ((int[]) field(fight, "actorState"))[1]);
        Phone.waitTop("won");
    }
}
