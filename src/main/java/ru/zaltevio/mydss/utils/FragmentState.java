/*
 * Pairs a fragment stage with the way it was opened and gives a readable toString.
 */
package ru.zaltevio.mydss.utils;

public class FragmentState {
    public FragmentState(FragmentSystem.FragmentEnum stage, FragmentSystem.TypeOpenFragment type) {
        this.stage = stage;
        this.type = type;
    }

    public FragmentSystem.FragmentEnum stage;
    public  FragmentSystem.TypeOpenFragment type;

    @Override
    public String toString() {
        return "FragmentState{" +
                "stage=" + stage +
                ", type=" + type +
                '}';
    }
}
