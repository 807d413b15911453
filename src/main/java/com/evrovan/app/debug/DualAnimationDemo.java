package com.evrovan.app.debug;

import com.nineoldandroids.a.c;
import com.nineoldandroids.a.n;

public class DualAnimationDemo {
    public void play() {
        // 准备两组动画
        n a1 = n.b(0f, 1f);
        n a2 = n.b(0f, 1f);
        a1.a(20);
        a2.a(20);

        // 在第二组动画里加一个监听器
        a2.a(new com.nineoldandroids.a.a_2.a_3() {
            @Override
            public void a(com.nineoldandroids.a.a_2 animator) {

            }

            @Override
            public void b(com.nineoldandroids.a.a_2 animator) {

            }

            @Override
            public void c(com.nineoldandroids.a.a_2 animator) {

            }

            @Override
            public void d(com.nineoldandroids.a.a_2 animator) {
                a1.b();
                a2.b();
            }
        });

        c set = new c();
        set.c(1000);
        set.a(a1, a2);
        set.a();
    }
}
