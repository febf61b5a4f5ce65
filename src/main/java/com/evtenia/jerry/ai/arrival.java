/*
 * Decides when a sequence visit's cat inspection is due: only at night, at Age 18200 or later,
 * with no other visit, request, wait, departure or retry pending. Daylight ticks spent waiting are
 * counted in CatDaylightWait, which activeAge subtracts from age and nextVisit clears.
 */
package com.evtenia.jerry.ai;

import net.minecraft.nbt.CompoundTag;

final class arrival {
  private static final String DAYLIGHT = "CatDaylightWait";

  private arrival() {
  }

  static boolean night(long time) {
    return chronology.period(time) == chronology.Period.NIGHT;
  }

  static boolean inspectionDue(CompoundTag data, long time) {
    return night(time)
      && data.m_128471_("SequenceVisit")
      && !data.m_128471_("Requested")
      && data.m_128451_("Age") >= 18200
      && !data.m_128471_("Inspected")
      && !data.m_128471_("PicklesVisitDue")
      && !data.m_128403_("Visitor")
      && !data.m_128441_("WaitingFor")
      && !data.m_128441_("Departure")
      && data.m_128451_("CatRetryTicks") <= 0;
  }

  static void waitForNight(CompoundTag data, int age, long time) {
    if (age < 18200
      || night(time)
      || !data.m_128471_("SequenceVisit")
      || data.m_128471_("Requested")
      || data.m_128471_("Inspected")
      || data.m_128471_("FightVisit")
      || data.m_128471_("PicklesVisitDue")
      || data.m_128441_("WaitingFor")
      || data.m_128403_("Visitor")
      || appraisal.retrying(data)) {
      return;
    }
    // The first call counts from age tick 18200, so age 18200 gives 1; each later call adds one,
    // never going past age.
    int daylight = data.m_128441_(DAYLIGHT)
      ? Math.max(0, data.m_128451_(DAYLIGHT)) + 1
      : Math.max(0, age - 18000 - 199);
    data.m_128405_(DAYLIGHT, Math.min(age, daylight));
  }

  static int activeAge(CompoundTag data, int age) {
    // With age 18500 and 300 daylight ticks this gives 18200; the result always stays between 0
    // and age.
    return age - Math.min(age, Math.max(0, data.m_128451_(DAYLIGHT)));
  }

  static void nextVisit(CompoundTag data) {
    data.m_128473_(DAYLIGHT);
  }
}
