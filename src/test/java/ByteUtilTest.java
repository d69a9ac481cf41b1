/*
 * Checks that ByteUtil's saveRecord and loadRecord round-trip bytes through record stores, keyed
 * by a store name, a group and a slot, where -1 drops the slot or the group.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ByteUtilTest
{
    @BeforeClass
    public static void boot()
    {
        // Boots the headless device once, so record stores exist.
        Emu.start();
    }

    @Test
    public void slotSaveReadsBackUnderItsRecordId() throws Exception
    {
        byte[] save = {1, 2, 3, 4, 5};
        ByteUtil.saveRecord("bu_slot", 2, 3, save, 0, save.length);
        assertArrayEquals(save, ByteUtil.loadRecord("bu_slot", 2, 3));
        RecordStore rs = RecordStore.openRecordStore("bu_slot", false);
        // Group 2, slot 3 is expected at record 1 + 2 * 4 + (3 - 1) = 11.
        assertArrayEquals(save, rs.getRecord(1 + 2 * 4 + (3 - 1)));
        rs.closeRecordStore();
    }

    @Test
    public void groupAndPlainSavesKeepTheirOwnRecords() throws Exception
    {
        byte[] a = {7, 7}, b = {9};
        ByteUtil.saveRecord("bu_group", 1, -1, a, 0, a.length);
        ByteUtil.saveRecord("bu_group", 2, -1, b, 0, b.length);
        assertArrayEquals(a, ByteUtil.loadRecord("bu_group", 1, -1));
        assertArrayEquals(b, ByteUtil.loadRecord("bu_group", 2, -1));
        ByteUtil.saveRecord("bu_plain", -1, 0, b, 0, b.length);
        // Without a group, the slot argument does not matter: slot 0 saved, slot 5 loaded.
        assertArrayEquals(b, ByteUtil.loadRecord("bu_plain", -1, 5));
    }
}
