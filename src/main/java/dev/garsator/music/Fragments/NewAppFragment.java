package dev.garsator.music.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dev.garsator.music.AppTheme;
import dev.garsator.music.R;
import dev.garsator.music.UI;

public class NewAppFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        final String packageName=getArguments().getString("pg",getActivity().getPackageName());

        getView().findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }

            }
        });

        View appBar=getView().findViewById(R.id.appBarList);
        if(UI.statusBarHeight!=0){

            assert appBar != null;
            appBar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
            appBar.setPadding(0, UI.statusBarHeight,0,0);
        }


        ((Toolbar)getView().findViewById(R.id.mainToolBar)).setTitle("Новая версия");


        TextView wmf=(TextView) getView().findViewById(R.id.wmf);
        wmf.setTextColor(AppTheme.getInstance().getTextColor());
        wmf.setText(Html.fromHtml("Во всем виновата <b>Анна Петрова</b> из Warner Music. <b>ОНА ОТПРАВЛЯЕТ ЖАЛОБЫ В GOOGLE PLAY И ПРИЛОЖЕНИЯ УДАЛЯЮТ</b>, это она называет \"работой по всем направлениям.\" Жаловаться в сам ВК по странице https://vk.com/dmca она не хочет, и хочет удалять приложения. Мобильный номер: +7 000 000-00-00 . Email: anna.petrova@mail.example , Её фейсбук: https://profile.example/anna.petrova . Мы пытались объяснить ей что она не права, и жалобы нужно отправлять только в сам ВК, но она нас не понимает и отправляет жалобы в Google Play :( "));

        getView().findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{"anna.petrova@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Здравствуйте Анна");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Расскажите почему Вы жалуетесь на приложения Музыка ВК в Google Play? Отправляйте жалобы в сам ВК ! Через страницу https://vk.com/dmca ");
                try{
                    startActivity(Intent.createChooser(emailIntent, "Письмо Анне"));
                }catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(),"Установите GMail",Toast.LENGTH_SHORT).show();
                }
            }
        });

        getView().findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://community.example/page"))
                    .setPackage("com.vkontakte.android"));
                }catch (Throwable t){
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://community.example/page")));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        View view = inflater.inflate(R.layout.new_app_fragment, viewGroup, false);
        view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
        return view;
    }

    public static NewAppFragment newInstance(String packageName){
        Bundle args = new Bundle();
        args.putString("pg",packageName);
        NewAppFragment fragment = new NewAppFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
