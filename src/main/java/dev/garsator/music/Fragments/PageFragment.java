package dev.garsator.music.Fragments;

import android.app.Fragment;

public class PageFragment extends Fragment {
}
