/*
 * Holds one game object's type, slot, level and power, and fills a ten-entry stats array once at
 * construction using formulas chosen by type and slot. It draws its 8x8 icon from a shared sprite
 * sheet, and for type 1 it applies a timed hp/mp restore to a BattleUnit. The timer links these
 * two paths: draw shows the icon only while timer is positive, and each application of the effect
 * uses up one tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	public byte type;
	public byte level;
	public byte timer;
	public byte slot;
	public byte[] stats;
	public byte index;
	public byte power;
	/**
	 * Holds the number of sheet cells used by each type, in type order. sumOffset adds the counts
	 * of all earlier types to find where a type's cells begin.
	 */
	public byte[] table = { 17, 9, 12, 9, 10, 3 };
	public boolean acted;

	public Unit(int type, int slot, int index, int power, int level) {
		this.type = (byte) type;
		this.index = (byte) index;
		this.power = (byte) power;
		this.level = (byte) level;
		
		// Level is capped at 4 but has no lower bound here.
		if (this.level > 4) {
			this.level = 4;
		}
		this.slot = (byte) slot;
		this.stats = new byte[10];
		// Timer starts at 1, so a type 1 object applies its effect once before applyEffect drops
		// the timer to 0.
		this.timer = 1;

		// Only types 0, 2 and 3 get stats. Other types, including 1, keep all ten stats at zero.
		switch (type) {
		case 0: {
			applyBaseStats();
			break;
		}
		case 2: {
			applyLevelStats();
			break;
		}
		case 3: {
			applyBonusStats();
			break;
		}
		}
	}

	public final void draw(Graphics graphics, Image image, int x, int y) {
		
		if (this.timer > 0) {
			if (this.timer > 120) {
				this.timer = 120;
			}
			// The clip limits drawing to one 8x8 cell, and the sheet is offset so the chosen cell
			// lands at (x, y).
			graphics.setClip(x, y, 8, 8);
			graphics.drawImage(image, x - this.sumOffset() % 12 * 8, y
					- this.sumOffset() / 12 * 8, 0);
		}
	}

	/**
	 * Gives a cell number on a sheet 12 cells wide. For type 2, slot 3 it is 17 + 9 + 3 = 29,
	 * which draw turns into column 5 and row 2, shifting the image by 40 and 16 pixels.
	 */
	private int sumOffset() {
		byte cell = 0;
		if (this.type != 0) {
			byte i = 0;
			while (i < this.type) {
				cell += this.table[i++];
			}
		}
		return cell + this.slot;
	}

	private void applyBaseStats() {
		int statIndex;
		byte value;
		// The slot picks which stat gets the value. For level 3 and power 5 the value is 2*2 + 5/2
		// = 6, and slots above 16 set nothing.
		switch (this.slot) {
		case 0:
		case 3:
		case 5:
		case 9:
		case 12:
		case 13: {
			statIndex = 3;
			value = (byte) ((this.level - 1) * 2 + this.power / 2);
			break;
		}
		case 1:
		case 2:
		case 4:
		case 8:
		case 10:
		case 11: {
			statIndex = 2;
			value = (byte) ((this.level - 1) * 2 + this.power / 2);
			break;
		}
		case 6:
		case 7:
		case 14:
		case 15: {
			statIndex = 4;
			value = (byte) ((this.level - 1) * 2 + this.power / 2);
			break;
		}
		case 16: {
			// Power 0 to 2 targets stat 2, power 3 to 5 stat 3, and power 6 to 8 stat 4.
			statIndex = this.power / 3 + 2;
			value = (byte) ((this.level - 1) * 2 + this.power / 2);
			break;
		}
		default: {
			return;
		}
		}
		this.stats[statIndex] = value;
	}

	private void applyLevelStats() {
		byte statIndex;
		byte value;
		switch (this.slot) {
		case 0: {
			this.stats[1] = (byte) ((this.level - 1) * 5 + this.power / 2);
			this.stats[2] = (byte) ((this.level - 1) * 4 + this.power / 2);
			// The extra stat applies only for index 56 up to 54 + level. At level 3 that means 56
			// and 57, and at level 1 no index qualifies.
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 1: {
			this.stats[1] = (byte) ((this.level - 1) * 4 + this.power / 2);
			this.stats[3] = (byte) ((this.level - 1) * 3 + this.power);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 2: {
			this.stats[1] = (byte) ((this.level - 1) * 3 + this.power / 2);
			this.stats[4] = (byte) ((this.level - 1) * 2 + this.power);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 3: {
			this.stats[1] = (byte) ((this.level - 1) * 10 + this.power);
			this.stats[2] = (byte) ((this.level - 1) * 5 + this.power);
			this.stats[5] = (byte) ((this.level - 1) * 5 + this.power / 2);
			this.stats[3] = (byte) (this.level + this.power / 2);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 4: {
			this.stats[1] = (byte) ((this.level - 1) * 9 + this.power / 2);
			this.stats[3] = (byte) ((this.level - 1) * 5 + this.power);
			this.stats[5] = (byte) ((this.level - 1) * 5 + this.power / 2);
			this.stats[2] = (byte) (this.level + this.power / 2);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 5: {
			this.stats[1] = (byte) ((this.level - 1) * 8 + this.power / 2);
			this.stats[4] = (byte) ((this.level - 1) * 6 + this.power);
			this.stats[5] = (byte) ((this.level - 1) * 3);
			if (this.index > 55 && this.index < 55 + this.level) {
				this.stats[0] = this.level;
				statIndex = 3;
				value = (byte) (this.level + this.power / 2);
				break;
			}
			return;
		}
		case 6: {
			this.stats[1] = (byte) ((this.level - 1) * 3 + this.power / 2);
			this.stats[2] = (byte) (this.level + this.power / 2);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 7: {
			this.stats[1] = (byte) ((this.level - 1) * 3 + this.power / 2);
			this.stats[3] = (byte) (this.level + this.power / 2);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 0;
				value = this.level;
				break;
			}
			return;
		}
		case 8: {
			this.stats[1] = (byte) ((this.level - 1) * 3 + this.power / 2);
			this.stats[4] = (byte) (this.level + this.power / 2);
			if (this.index > 55 && this.index < 55 + this.level) {
				statIndex = 4;
				// Adds on top of the stat 4 value set just above.
				value = (byte) (this.stats[4] + this.level * 2);
				break;
			}
			return;
		}
		case 9: {
			this.stats[1] = (byte) ((this.level - 1) * 4 + this.power);
			this.stats[2] = (byte) ((this.level - 1) * 3 + this.power);
			this.stats[5] = (byte) ((this.level - 1) * 3 + this.power / 2);
			// Slots 9 to 11 use the fixed window 56 to 59 instead of one that grows with level.
			if (this.index > 55 && this.index < 60) {
				statIndex = 3;
				value = (byte) (this.level + this.power / 2);
				break;
			}
			return;
		}
		case 10: {
			this.stats[1] = (byte) ((this.level - 1) * 4 + this.power / 2);
			this.stats[3] = (byte) ((this.level - 1) * 3 + this.power);
			this.stats[5] = (byte) ((this.level - 1) * 3 + this.power / 2);
			if (this.index > 55 && this.index < 60) {
				statIndex = 2;
				value = (byte) (this.level + this.power / 2);
				break;
			}
			return;
		}
		case 11: {
			this.stats[1] = (byte) ((this.level - 1) * 4 + this.power / 2);
			this.stats[4] = (byte) ((this.level - 1) * 3 + this.power);
			this.stats[5] = (byte) ((this.level - 1) * 3 + this.power / 2);
			if (this.index > 55 && this.index < 60) {
				statIndex = 4;
				value = (byte) (this.stats[4] + (byte) (this.level + this.power / 2));
				break;
			}
			return;
		}
		default: {
			return;
		}
		}
		this.stats[statIndex] = value;
	}

	private void applyBonusStats() {
		
		int bonus = 0;
		
		// Only powers 6 to 9 change bonus. Power 8 at level 2 gives 2*8*4 = 64.
		if (this.power == 6) {
			bonus = this.level;
		}
		if (this.power == 7) {
			bonus = 1;
		}
		
		if (this.power == 8) {
			bonus = this.level * this.power * 4;
		}
		if (this.power == 9) {
			bonus = this.level * 2;
		}
		switch (this.slot) {
		default:
			break;
		
		case 0:{
			// Slots 0 to 2 write to stats[power], so power must stay below 10. Power 9 at level 3
			// gives 9*2 + 6 = 24.
			if (this.power == 6 || this.power == 7) {
				this.stats[this.power] = 1;
			} else {
				this.stats[this.power] = (byte) (this.power * 2 + bonus);
			}
			// Uses += so that when power is 2 the value adds to what the line above just wrote.
			this.stats[2] += (byte) (this.power * this.level);
			break;
		}
		case 1:{
			if (this.power == 6 || this.power == 7) {
				this.stats[this.power] = 1;
			} else {
				this.stats[this.power] = (byte) (this.power * 2 + bonus);
			}
			this.stats[3] += (byte) (this.power * this.level);
			break;
		}
		case 2:{
			if (this.power == 6 || this.power == 7) {
				this.stats[this.power] = 1;
			} else {
				this.stats[this.power] = (byte) (this.power * 2 + bonus);
			}
			this.stats[5] += (byte) (this.power * this.level);
			break;
		}
		case 3:{
			for (int i = 2; i < 6; ++i) {
				this.stats[i] = (byte) (this.power + this.level);
			}
			break;
		}
		case 4:{
			this.stats[0] = this.level;
			this.stats[1] = (byte) (this.power * this.level);
			break;
		}
		case 5:{
			this.stats[1] = (byte) (this.power * this.level);
			this.stats[2] = (byte) (this.power * this.level);
			break;
		}
		// Slots 6 to 8 set fixed values regardless of level and power.
		case 6:{
			this.stats[0] = 1;
			this.stats[2] = 20;
			this.stats[6] = 5;
			this.stats[7] = 1;
			break;
		}
		case 7:{
			this.stats[1] = 20;
			this.stats[2] = 20;
			this.stats[3] = 10;
			this.stats[8] = 120;
			break;
		}
		case 8:{
			this.stats[6] = 40;
			this.stats[7] = 8;
			this.stats[8] = 120;
			this.stats[9] = 30;
			break;
		}
		}
		
	}

	public final void applyEffect(BattleUnit battleUnit) {
		if (this.type == 1 && this.timer > 0) {
			
			// Slots 0 to 3 restore 10% to 40% of maxHp, multiplying before dividing to keep
			// precision. For example, maxHp 250 with slot 2 gives 250*3*10/100 = 75.
			if (this.slot >= 0 && this.slot <= 3 && battleUnit.hp > 0) {
				battleUnit.hp += battleUnit.maxHp * (this.slot + 1) * 10 / 100;
				--this.timer;
			} else if (this.slot >= 4 && this.slot <= 7 && battleUnit.hp > 0) {
				battleUnit.mp += battleUnit.maxMp * (this.slot - 4 + 1) * 10 / 100;
				--this.timer;
			} else {
				// Slot 8 restores 10% of both, clears state and, unlike the other slots, does not
				// need hp above zero. Any other slot, or a slot 0 to 7 target with no hp, returns
				// without setting acted.
				if (this.slot != 8) {
					return;
				}
				battleUnit.hp += battleUnit.maxHp / 10;
				battleUnit.mp += battleUnit.maxMp / 10;
				--this.timer;
				battleUnit.state = 0;
			}
			this.acted = true;
		}
	}
}
